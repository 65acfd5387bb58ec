package zenvizo.server.deploy.runtime;

/**
 * An application of zenvizo-ea.xml: its name, its folder (relative to zenvizo.base) and its ejb jars.
 */
public class EnterpriseApplication {

	String applicationName;
	String path;
	RtEjbJar[] rtEjbJar;

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public RtEjbJar[] getRtEjbJar() {
		return rtEjbJar;
	}

	public void setRtEjbJar(RtEjbJar[] rtEjbJar) {
		this.rtEjbJar = rtEjbJar;
	}
}
