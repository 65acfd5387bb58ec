package zenvizo.server.deploy;

/**
 * A module descriptor; its class loader, null as none is ever set.
 */
public class Jar {

	ClassLoader classLoader;

	public ClassLoader getClassLoader() {
		return classLoader;
	}
}
