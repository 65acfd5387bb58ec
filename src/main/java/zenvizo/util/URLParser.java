/*
 * Parses a URL string once, in the constructor, into protocol, host, port and file, and toString
 * joins them back; afterwards only the file can change, through setFile.
 */
package zenvizo.util;

/**
 * Splits a URL into protocol, host, port and file. Unlike java.net.URL it takes any scheme
 * (rmi, acp, jbrmi, jbacp ...); a plain path is a "file" URL.
 */
public class URLParser {

	String protocol;
	String host;
	int port = -1;
	String file = "";

	public URLParser(String url) {
		int colon = url.indexOf(':');
		int slash = url.indexOf('/');
		// No colon, a colon before index 2, or a slash before the colon means a plain path, so
		// "C:\dir" (colon at 1) stays a file URL with the whole text as its file.
		if( colon < 2 || (slash != -1 && slash < colon) ) {
			protocol = "file";
			file = url;
			return;
		}
		protocol = url.substring(0, colon).toLowerCase();
		String rest = url.substring(colon + 1);
		if( rest.startsWith("//") ) {
			rest = rest.substring(2);
			int end = rest.indexOf('/');
			String authority = end == -1 ? rest : rest.substring(0, end);
			file = end == -1 ? "" : rest.substring(end);
			int at = authority.lastIndexOf('@');
			if( at != -1 )
				authority = authority.substring(at + 1);
			int p = authority.lastIndexOf(':');
			// The last colon marks a port only when no ']' follows it, so a bracketed IPv6 host
			// such as [::1] keeps its colons; a port that is not a number throws
			// NumberFormatException.
			if( p != -1 && authority.indexOf(']', p) == -1 ) {
				port = Integer.parseInt(authority.substring(p + 1));
				authority = authority.substring(0, p);
			}
			host = authority;
		} else
			file = rest;
	}

	public String getProtocol() { return protocol; }
	public String getHost() { return host; }
	public int getPort() { return port; }
	public String getFile() { return file; }
	public void setFile(String s) { file = s; }

	/**
	 * proto://host:port/ followed by the file.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(protocol).append(':');
		if( host != null ) {
			sb.append("//").append(host);
			if( port != -1 )
				sb.append(':').append(port);
			sb.append('/');
			return sb.append(file.startsWith("/") ? file.substring(1) : file).toString();
		}
		return sb.append(file).toString();
	}
}
