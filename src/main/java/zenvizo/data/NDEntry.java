package zenvizo.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An element of a document read by XMLJava without class: its tag name and attributes.
 */
public class NDEntry {

	String name;
	Map<String, String> properties = new LinkedHashMap<String, String>();

	public NDEntry(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** the value of the attribute, null when absent */
	public String getProperty(String attribute) {
		return properties.get(attribute);
	}

	public void setProperty(String attribute, String value) {
		properties.put(attribute, value);
	}
}
