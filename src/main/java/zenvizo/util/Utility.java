package zenvizo.util;

/**
 * Miscellaneous static helpers.
 */
public class Utility {

	/**
	 * The class path that generated code compiles against: the entries of this JVM's class path
	 * (which hold the tools' jar and its libraries), joined with the path separator.
	 */
	public static String buildClassPath() {
		return System.getProperty("java.class.path");
	}
}
