/*
 * Pairs a name with a source endpoint and a destination endpoint, both typed only as
 * EndpointDefinition; toString shows them as name, source -> destination.
 */
package zenvizo.jms.gw;

/**
 * A gateway of conf/jeefs.xml: it moves what arrives at readFrom to writeTo.
 */
public class GatewayDefinition {
	String name;
	EndpointDefinition readFrom;
	EndpointDefinition writeTo;

	public String getName() {
		return name;
	}

	public void setName(String v) {
		name = v;
	}

	public EndpointDefinition getReadFrom() {
		return readFrom;
	}

	public void setReadFrom(EndpointDefinition v) {
		readFrom = v;
	}

	public EndpointDefinition getWriteTo() {
		return writeTo;
	}

	public void setWriteTo(EndpointDefinition v) {
		writeTo = v;
	}

	public String toString() {
		return "GatewayDefinition[" + name + ", " + readFrom + " -> " + writeTo + "]";
	}
}
