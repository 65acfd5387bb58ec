package zenvizo.record;

import org.w3c.dom.Node;

import zenvizo.record.cci.DomMappedRecord;

/**
 * Creates DOM records and gives access to the DOM they hold.
 */
public class DelegateRec {

	public static DomMappedRecord createMappedRecord() {
		return new DomMappedRecord();
	}

	/**
	 * The document element of the record's DOM, or null before parse.
	 */
	public static Node getRaw(DomMappedRecord rec) {
		if (rec.getDocument() == null)
			return null;
		return rec.getDocument().getDocumentElement();
	}
}
