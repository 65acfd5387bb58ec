package zenvizo.server.deploy;

/**
 * A module descriptor; its class loader is set once the module is loaded, else null.
 */
public class Jar {

	ClassLoader classLoader;

	public ClassLoader getClassLoader() {
		return classLoader;
	}

	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}
}
