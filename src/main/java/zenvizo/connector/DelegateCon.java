package zenvizo.connector;

import zenvizo.connector.cci.XmlIndexedRecord;
import zenvizo.connector.cci.XmlMappedRecord;

/**
 * Creates the XML records that XMLExtractor fills and XMLFormatter writes.
 */
public class DelegateCon {
	public static XmlMappedRecord createXMLMappedRecord() {
		return new XmlMappedRecord();
	}

	public static XmlIndexedRecord createXMLIndexedRecord() {
		return new XmlIndexedRecord();
	}
}
