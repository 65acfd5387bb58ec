package zenvizo.jms.gw;

/**
 * A gateway endpoint that is a queue of the JMS server.
 */
public class QueueEndpointDefinition extends EndpointDefinition {
	String queueName;

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String v) {
		queueName = v;
	}

	public String toString() {
		return "QueueEndpointDefinition[" + queueName + "]";
	}
}
