package zenvizo.connector.cci;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An XML element of a record: its name and its attributes, in document order
 * (namespace declarations such as xmlns:java are attributes too).
 */
public class XmlElement {
	String name;
	Map attributes=new LinkedHashMap();

	public String getName() {
		return name;
	}

	public void setName(String n) {
		name=n;
	}

	public String getAttribute(String n) {
		return (String)getAttributes().get(n);
	}

	public void setAttribute(String n, String v) {
		getAttributes().put(n,v);
	}

	public Map getAttributes() {
		return attributes;
	}
}
