package zenvizo.connector.cci;

/**
 * Builds the records of a message.
 */
public interface MessageRecordBuilder {
	XmlMappedRecord newXmlMapped();
}
