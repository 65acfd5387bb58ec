/*
 * Serialises an XmlIndexedRecord tree as XML text. format writes the declaration and hands the
 * root record to write, which recurses through each XmlNode and indents every level by two more
 * spaces. A record value opens an element holding children, a non-null leaf value becomes escaped
 * text, and a null value gives a self-closing tag.
 */
package zenvizo.convert;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import zenvizo.connector.cci.XmlElement;
import zenvizo.connector.cci.XmlIndexedRecord;
import zenvizo.connector.cci.XmlNode;

/**
 * Writes a record (as XMLExtractor reads it) back as an XML text, indented by two spaces.
 * Properties: "encoding" names the declared encoding (UTF-8 by default).
 */
public class XMLFormatter {

	public Object format(Object record, Properties props, Object options) {
		String enc=props==null ? null : props.getProperty("encoding");
		StringBuilder sb=new StringBuilder("<?xml version=\"1.0\" encoding=\"");
		sb.append(enc==null ? "UTF-8" : enc).append("\"?>\n");
		XmlIndexedRecord rec=(XmlIndexedRecord)record;
		write(sb,rec.getRecordName(),rec,rec,"");
		return sb.toString();
	}

	void write(StringBuilder sb, String name, XmlElement e, Object value, String indent) {
		sb.append(indent).append('<').append(name);
		// Attributes with a null value are skipped, so they disappear rather than being written as
		// empty strings.
		for (Iterator it=e.getAttributes().entrySet().iterator(); it.hasNext();) {
			Map.Entry a=(Map.Entry)it.next();
			if (a.getValue()!=null)
				sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue().toString())).append('"');
		}
		if (value instanceof XmlIndexedRecord) {
			sb.append(">\n");
			for (Iterator it=((XmlIndexedRecord)value).iterator(); it.hasNext();) {
				XmlNode n=(XmlNode)it.next();
				write(sb,n.getName(),n,n.getValue(),indent+"  ");
			}
			sb.append(indent).append("</").append(name).append(">\n");
		} else if (value!=null)
			sb.append('>').append(escape(value.toString())).append("</").append(name).append(">\n");
		else
			sb.append("/>\n");
	}

	/**
	 * & is replaced first so the entities added by the later replacements are not escaped again;
	 * for example a<b&c becomes a&lt;b&amp;c.
	 */
	static String escape(String s) {
		return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
	}
}
