package zenvizo.jms.server.conf;

import zenvizo.jms.gw.GatewayDefinition;

/**
 * The JMS server configuration, root of conf/jeefs.xml: its queues and gateways.
 */
public class JmsServer {
	QueueDefinition[] queueDefinition = new QueueDefinition[0];
	GatewayDefinition[] gatewayDefinition = new GatewayDefinition[0];

	public JmsServer() {
	}

	public QueueDefinition[] getQueueDefinition() {
		return queueDefinition;
	}

	public void setQueueDefinition(QueueDefinition[] v) {
		queueDefinition = v;
	}

	public GatewayDefinition[] getGatewayDefinition() {
		return gatewayDefinition;
	}

	public void setGatewayDefinition(GatewayDefinition[] v) {
		gatewayDefinition = v;
	}

	/** the queue of that name, or null */
	public QueueDefinition getQueueDefinition(String name) {
		for (int i = 0; queueDefinition != null && i < queueDefinition.length; i++) {
			if (name.equals(queueDefinition[i].getName()))
				return queueDefinition[i];
		}
		return null;
	}

	/** the gateway of that name, or null */
	public GatewayDefinition getGatewayDefinition(String name) {
		for (int i = 0; gatewayDefinition != null && i < gatewayDefinition.length; i++) {
			if (name.equals(gatewayDefinition[i].getName()))
				return gatewayDefinition[i];
		}
		return null;
	}
}
