package zenvizo.convert;

import java.io.ByteArrayInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import zenvizo.connector.cci.XmlElement;
import zenvizo.connector.cci.XmlIndexedRecord;
import zenvizo.connector.cci.XmlNode;

/**
 * Reads an XML document into a record (XmlIndexedRecord or XmlMappedRecord): the record takes the
 * root's name and attributes, each child element becomes an XmlNode with its name and attributes
 * (xmlns:* declarations included), whose value is a record of the same kind when the element has
 * child elements, else its text (null when empty). Comments are dropped.
 */
public class XMLExtractor {

	public Object extract(byte[] xml, Object record, Object options) throws Exception {
		// No DTD is fetched
		Element root=XMLJava.parse(new InputSource(new ByteArrayInputStream(xml))).getDocumentElement();
		XmlIndexedRecord rec=(XmlIndexedRecord)record;
		rec.setRecordName(root.getTagName());
		fill(rec,root);
		return rec;
	}

	void fill(XmlIndexedRecord rec, Element e) {
		copyAttributes(e,rec);
		for (Node c=e.getFirstChild(); c!=null; c=c.getNextSibling()) {
			if (c.getNodeType()!=Node.ELEMENT_NODE)
				continue;
			Element ce=(Element)c;
			XmlNode n=rec.add();
			n.setName(ce.getTagName());
			if (hasElements(ce)) {
				XmlIndexedRecord sub=rec.newRecord();
				n.setValue(sub);
				fill(sub,ce);
			} else {
				copyAttributes(ce,n);
				String t=ce.getTextContent().trim();
				n.setValue(t.length()==0 ? null : t);
			}
		}
	}

	static void copyAttributes(Element e, XmlElement to) {
		NamedNodeMap at=e.getAttributes();
		for (int i=0; i<at.getLength(); ++i)
			to.setAttribute(at.item(i).getNodeName(),at.item(i).getNodeValue());
	}

	static boolean hasElements(Element e) {
		for (Node c=e.getFirstChild(); c!=null; c=c.getNextSibling())
			if (c.getNodeType()==Node.ELEMENT_NODE)
				return true;
		return false;
	}
}
