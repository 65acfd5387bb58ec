package zenvizo.connector.cci;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An XML element whose children are kept in document order as XmlNodes.
 */
public class XmlIndexedRecord extends XmlElement {
	List nodes=new ArrayList();

	public String getRecordName() {
		return getName();
	}

	public void setRecordName(String n) {
		setName(n);
	}

	/** The child nodes, in document order */
	public Iterator iterator() {
		return nodes.iterator();
	}

	/** Appends a new, empty child node */
	public XmlNode add() {
		XmlNode n=new XmlNode();
		nodes.add(n);
		return n;
	}

	/** A new empty record of this kind, for a child element */
	public XmlIndexedRecord newRecord() {
		return new XmlIndexedRecord();
	}
}
