package zenvizo.util;

/**
 * Formats one value with a printf pattern such as %-30s or %7d.
 */
public class StringFormatter {

	public static String printf(String value, String fmt) {
		return String.format(fmt, value);
	}

	public static String printf(long value, String fmt) {
		return String.format(fmt, value);
	}
}
