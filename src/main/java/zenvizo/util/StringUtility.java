package zenvizo.util;

import java.util.ArrayList;
import java.util.Properties;

/**
 * String helpers shared by the tools.
 */
public class StringUtility {

	/** Size of the pieces a long text is cut into for remote calls. */
	public static final int PIECE = 16384;

	/**
	 * Joins the pieces that ToArray made.
	 */
	public static String ToString(String[] t) {
		if( t == null )
			return null;
		StringBuffer sb = new StringBuffer();
		for( int i = 0; i < t.length; i++ )
			if( t[i] != null ) sb.append(t[i]);
		return sb.toString();
	}

	/**
	 * Cuts a text into pieces of at most PIECE characters; ToString joins them back.
	 */
	public static String[] ToArray(String s) {
		if( s == null )
			return null;
		ArrayList l = new ArrayList();
		for( int i = 0; i < s.length(); i += PIECE )
			l.add(s.substring(i, Math.min(s.length(), i + PIECE)));
		return (String[]) l.toArray(new String[l.size()]);
	}

	/**
	 * Replaces each ${name} with the system property of that name (left as it is when unset).
	 */
	public static String parseSystemProperty(String s) {
		if( s == null )
			return null;
		StringBuffer sb = new StringBuffer();
		int from = 0, start;
		while( (start = s.indexOf("${", from)) != -1 ) {
			int end = s.indexOf('}', start);
			if( end == -1 )
				break;
			String value = System.getProperty(s.substring(start + 2, end));
			sb.append(s, from, start).append(value == null ? s.substring(start, end + 1) : value);
			from = end + 1;
		}
		return sb.append(s.substring(from)).toString();
	}

	/**
	 * Turns the backslash sequences of a value (\n, \t, \r, \\ and \x for any other x) into their characters.
	 */
	public static String escape(String s) {
		if( s == null || s.indexOf('\\') == -1 )
			return s;
		StringBuffer sb = new StringBuffer();
		for( int i = 0; i < s.length(); i++ ) {
			char c = s.charAt(i);
			if( c == '\\' && i < s.length() - 1 ) {
				c = s.charAt(++i);
				if( c == 'n' ) c = '\n';
				else if( c == 't' ) c = '\t';
				else if( c == 'r' ) c = '\r';
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * An independent copy of the properties, defaults included.
	 */
	public static Properties cloneProperties(Properties p) {
		Properties copy = new Properties();
		for( String name : p.stringPropertyNames() )
			copy.setProperty(name, p.getProperty(name));
		return copy;
	}

	/**
	 * Escapes &amp;, &lt; and &gt; and turns each line break into &lt;br&gt;.
	 */
	public static String ToHtml(String s) {
		if( s == null )
			return null;
		StringBuffer sb = new StringBuffer();
		for( int i = 0; i < s.length(); i++ ) {
			char c = s.charAt(i);
			if( c == '&' ) sb.append("&amp;");
			else if( c == '<' ) sb.append("&lt;");
			else if( c == '>' ) sb.append("&gt;");
			else if( c == '\n' ) sb.append("<br>");
			else if( c != '\r' ) sb.append(c);
		}
		return sb.toString();
	}
}
