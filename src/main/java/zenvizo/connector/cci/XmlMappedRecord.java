package zenvizo.connector.cci;

import java.util.ArrayList;
import java.util.List;

/**
 * An XML element whose children are also reached by their name.
 */
public class XmlMappedRecord extends XmlIndexedRecord implements MessageRecordBuilder {

	/**
	 * The children of that name: a child with children is its XmlMappedRecord, another its XmlNode.
	 */
	public Object get(String n) {
		List l=new ArrayList();
		for (int i=0; i<nodes.size(); ++i) {
			XmlNode nd=(XmlNode)nodes.get(i);
			if (n.equals(nd.getName()))
				l.add(nd.getValue() instanceof XmlMappedRecord ? nd.getValue() : nd);
		}
		return (XmlElement[])l.toArray(new XmlElement[0]);
	}

	/**
	 * Replaces the children of that name by the value: an XmlElement[] (one child each), a record,
	 * or a text. They take the place of the first one replaced, or go last.
	 */
	public void put(String n, Object v) {
		Object[] vals=v instanceof XmlElement[] ? (Object[])v : new Object[]{v};
		int at=-1;
		for (int i=nodes.size()-1; i>=0; --i) {
			if (n.equals(((XmlNode)nodes.get(i)).getName())) {
				nodes.remove(i);
				at=i;
			}
		}
		if (at<0)
			at=nodes.size();
		for (int i=0; i<vals.length; ++i)
			nodes.add(at+i,vals[i] instanceof XmlNode ? (XmlNode)vals[i] : new XmlNode(n,vals[i]));
	}

	/** Appends a child of that name holding the value (a record, a text or null) */
	public XmlNode add(String n, Object v) {
		XmlNode nd=new XmlNode(n,v);
		nodes.add(nd);
		return nd;
	}

	public XmlMappedRecord newXmlMapped() {
		return new XmlMappedRecord();
	}

	public XmlIndexedRecord newRecord() {
		return newXmlMapped();
	}
}
