package zenvizo.record.cci;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import zenvizo.record.DomMetaDataImpl;

/**
 * A record held as a namespace-aware DOM: parse() reads XML text, assemble() writes it back.
 */
public class DomMappedRecord {

	private Document document;
	private DomMetaDataImpl metaData;

	public void parse(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		document = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * The XML text of the DOM, indented by two spaces when the metadata says indent=true.
	 */
	public Object assemble() throws Exception {
		Transformer tf = TransformerFactory.newInstance().newTransformer();
		if (metaData != null && "true".equals(metaData.getProperty("indent"))) {
			tf.setOutputProperty(OutputKeys.INDENT, "yes");
			tf.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			// the old layout would be kept beside the new one
			dropBlanks(document);
		}
		StringWriter out = new StringWriter();
		tf.transform(new DOMSource(document), new StreamResult(out));
		return out.toString();
	}

	private static void dropBlanks(Node node) {
		Node child = node.getFirstChild();
		while (child != null) {
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0)
				node.removeChild(child);
			else
				dropBlanks(child);
			child = next;
		}
	}

	public Document getDocument() {
		return document;
	}

	public void setMetaData(DomMetaDataImpl metaData) {
		this.metaData = metaData;
	}
}
