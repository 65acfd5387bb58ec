package zenvizo.convert;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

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
		DocumentBuilderFactory f=DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(false);
		f.setValidating(false);
		DocumentBuilder db=f.newDocumentBuilder();
		// No DTD is fetched
		db.setEntityResolver((pub,sys) -> new InputSource(new StringReader("")));
		Element root=db.parse(new ByteArrayInputStream(xml)).getDocumentElement();
		XmlIndexedRecord rec=(XmlIndexedRecord)record;
		rec.setRecordName(root.getTagName());
		fill(rec,root);
		return rec;
	}

	void fill(XmlIndexedRecord rec, Element e) {
		NamedNodeMap at=e.getAttributes();
		for (int i=0; i<at.getLength(); ++i)
			rec.setAttribute(at.item(i).getNodeName(),at.item(i).getNodeValue());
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
				NamedNodeMap cat=ce.getAttributes();
				for (int i=0; i<cat.getLength(); ++i)
					n.setAttribute(cat.item(i).getNodeName(),cat.item(i).getNodeValue());
				String t=ce.getTextContent().trim();
				n.setValue(t.length()==0 ? null : t);
			}
		}
	}

	static boolean hasElements(Element e) {
		for (Node c=e.getFirstChild(); c!=null; c=c.getNextSibling())
			if (c.getNodeType()==Node.ELEMENT_NODE)
				return true;
		return false;
	}
}
