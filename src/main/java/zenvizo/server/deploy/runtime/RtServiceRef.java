package zenvizo.server.deploy.runtime;

/**
 * A service reference of an ejb jar, by JNDI name.
 */
public class RtServiceRef {

	String jndiName;

	public String getJndiName() {
		return jndiName;
	}

	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}
}
