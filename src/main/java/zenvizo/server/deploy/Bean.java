/*
 * Holds the descriptive names of one enterprise bean read from ejb-jar.xml: its description,
 * display name, ejb-name, home, remote, local home and local interfaces and bean class. Session,
 * entity and message-driven beans all share this shape.
 */
package zenvizo.server.deploy;

/**
 * An enterprise bean of ejb-jar.xml (entity and message-driven beans are read as this class).
 */
public class Bean {

	String description;
	String displayName;
	/**
	 * This is the only field EjbJar.getEjb compares, so a bean with a null ejbName can never be
	 * found by name.
	 */
	String ejbName;
	String home;
	String remote;
	String localHome;
	String local;
	String ejbClass;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getEjbName() {
		return ejbName;
	}

	public void setEjbName(String ejbName) {
		this.ejbName = ejbName;
	}

	public String getHome() {
		return home;
	}

	public void setHome(String home) {
		this.home = home;
	}

	public String getRemote() {
		return remote;
	}

	public void setRemote(String remote) {
		this.remote = remote;
	}

	public String getLocalHome() {
		return localHome;
	}

	public void setLocalHome(String localHome) {
		this.localHome = localHome;
	}

	public String getLocal() {
		return local;
	}

	public void setLocal(String local) {
		this.local = local;
	}

	public String getEjbClass() {
		return ejbClass;
	}

	public void setEjbClass(String ejbClass) {
		this.ejbClass = ejbClass;
	}
}
