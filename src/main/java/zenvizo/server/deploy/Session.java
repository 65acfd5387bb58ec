/*
 * Extends Bean with three string properties of a session bean: its service endpoint, its session
 * type and its transaction type. None of them is checked against allowed values, and each stays
 * null until set.
 */
package zenvizo.server.deploy;

/**
 * A session bean of ejb-jar.xml.
 */
public class Session extends Bean {

	String serviceEndpoint;
	String sessionType;
	String transactionType;

	public String getServiceEndpoint() {
		return serviceEndpoint;
	}

	public void setServiceEndpoint(String serviceEndpoint) {
		this.serviceEndpoint = serviceEndpoint;
	}

	public String getSessionType() {
		return sessionType;
	}

	public void setSessionType(String sessionType) {
		this.sessionType = sessionType;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}
}
