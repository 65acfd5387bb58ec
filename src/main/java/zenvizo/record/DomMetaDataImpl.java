package zenvizo.record;

import java.util.Properties;

/**
 * Settings of a DOM record; "indent" = "true" makes assemble() indent the XML text.
 */
public class DomMetaDataImpl {

	private Properties properties = new Properties();

	public DomMetaDataImpl() {
	}

	public void setProperty(String name, String value) {
		properties.setProperty(name, value);
	}

	public String getProperty(String name) {
		return properties.getProperty(name);
	}
}
