package zenvizo.connector.cci;

import java.util.Map;

/**
 * A child element of a record. Its value is the text of the element, null when empty, or a record
 * holding its children; with a record value, name and attributes are the record's.
 */
public class XmlNode extends XmlElement {
	Object value;

	public XmlNode() {
	}

	public XmlNode(String n, Object v) {
		setValue(v);
		setName(n);
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object v) {
		if (v instanceof XmlIndexedRecord) {
			XmlElement e=(XmlElement)v;
			if (name!=null)
				e.setName(name);
			e.getAttributes().putAll(attributes);
		}
		value=v;
	}

	public void setName(String n) {
		super.setName(n);
		if (value instanceof XmlIndexedRecord)
			((XmlElement)value).setName(n);
	}

	public Map getAttributes() {
		if (value instanceof XmlIndexedRecord)
			return ((XmlElement)value).getAttributes();
		return attributes;
	}
}
