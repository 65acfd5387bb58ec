package zenvizo.server.deploy;

/**
 * A module descriptor; its class loader stays null, as none is set here.
 */
public class Jar {

	ClassLoader classLoader;

	public ClassLoader getClassLoader() {
		return classLoader;
	}
}
