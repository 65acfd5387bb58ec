package zenvizo.server.deploy.runtime;

/**
 * The runtime settings of a bean: its JNDI name and web-service location.
 */
public class RtEjb {

	String ejbName;
	String jndiName;
	String serviceLocation;

	public String getEjbName() {
		return ejbName;
	}

	public void setEjbName(String ejbName) {
		this.ejbName = ejbName;
	}

	public String getJndiName() {
		return jndiName;
	}

	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	public String getServiceLocation() {
		return serviceLocation;
	}

	public void setServiceLocation(String serviceLocation) {
		this.serviceLocation = serviceLocation;
	}
}
