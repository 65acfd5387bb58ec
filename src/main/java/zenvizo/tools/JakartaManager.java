/*
 * Sends one command to the Tomcat manager text interface over HTTP with a user and password, and
 * returns the response body. main parses flag and value pairs with getopts into the fields,
 * toString joins them into the request URL, and process opens it with this object installed as the
 * default authenticator.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;

/**
 *	Класс для доступа к текстовому интерфейсу jakarta tomcat manager
 */
public class JakartaManager extends Authenticator {
	/**
	 * Parser states for getopts: ARG_OPTION expects a flag, and every other state names the field
	 * the next argument fills.
	 */
	static final int ARG_OPTION = 0;
	static final int ARG_URL = 1;
	static final int ARG_USR = 2;
	static final int ARG_PWD = 3;
	static final int ARG_CMD = 4;
	static final int ARG_CTX = 5;
	static final int ARG_WAR = 6;

	String url;
	String user;
	char[] password;
	String cmd;
	String path;
	String war;
	String nl = System.getProperty("line.separator");
	
	public void setUrl(String u) {
		// A trailing slash is ensured so the command is appended as the next path segment.
		url = u; 
		if (!url.endsWith("/")) {
			url = url + "/";
		}
	}
	
	public void setUser(String u) {
		user = u;
	}
	
	public void setPassword(String p) {
		if (p != null) {
			password = p.toCharArray();
		}
	}
	
	public void setCommand(String s) {
		cmd = s;
	}
	
	public void setPath(String s) {
		path = s;
	}
	
	public void setWar(String s) {
		war = s;
	}

	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password);
	}
	
	public String toString() {
        // With url "base/", cmd "deploy", path "/app" and war "x.war" the line is
        // "base/deploy?path=/app&war=x.war"; war without path starts with "?".
        String line = url;
		if (cmd != null) {
			line = line + cmd; 
		} 
		if (path != null) {
			line = line + "?path=" + path;
		}
		if (war != null) {
			line = line + (path != null ? "&" : "?") + "war=" + war;
		}
		return line;
	}
	/**
	 *	выполнить запрос к tomcat manager
	 */
	public String process() throws Exception {
		String line = this.toString();
		URL http = new URL(line);
		// This object becomes the default authenticator so the connection's credential request
		// returns user and password, until the request ends, whatever its outcome.
		Authenticator.setDefault(this);
		BufferedReader br = null;
		try {
		URLConnection conn = http.openConnection();
		br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		String status = br.readLine();
		// The first line of the reply is the status; a status not starting with "OK" is thrown
		// with that line as the message.
		if (!status.startsWith("OK")) {
			throw new IllegalArgumentException(status);
		}
		StringBuffer sb = new StringBuffer();
		while ( (line = br.readLine()) != null) {
			sb.append(line).append(nl);
		}
		// When only the status line came back, the status itself is returned.
		if (sb.length() == 0) {
			sb.append(status);
		}
		return sb.toString();
		} finally {
			if (br != null) br.close();
			// Clearing the default afterwards stops these credentials from being offered to later
			// connections in the same JVM.
			Authenticator.setDefault(null);
		}
	}
	
	void getopts(String[] args) {
		int next = 0;
		// Arguments alternate flag and value, e.g. "-c list" sets cmd; an unknown flag or a value
		// where a flag is expected throws, and a flag given as the last argument leaves its field
		// unset.
		for (int i = 0; i < args.length; i++) {
			switch (next) {
				case ARG_OPTION:
					if ( args[i].charAt(0) == '-') {
						switch( args[i].charAt(1) ) {
							case 'U': next = ARG_URL; break;
							case 'u': next = ARG_USR; break;
							case 'p': next = ARG_PWD; break;
							case 'c': next = ARG_CMD; break;
							case 'n': next = ARG_CTX; break;
							case 'w': next = ARG_WAR; break;
							default: throw new IllegalArgumentException(args[i] );
						}
					} else 
						throw new IllegalArgumentException(args[i]);
				break;
				case ARG_URL: 
					setUrl(args[i]); next = ARG_OPTION;
				break;
				case ARG_USR: 
					setUser(args[i]); next = ARG_OPTION;
				break;
				case ARG_PWD: 
					setPassword(args[i]); next = ARG_OPTION;
				break;
				case ARG_CMD: 
					setCommand(args[i]); next = ARG_OPTION;
				break;
				case ARG_CTX: 
					setPath(args[i]); next = ARG_OPTION;
				break;
				case ARG_WAR: 
					setWar(args[i]); next = ARG_OPTION;
				break;
			}
		}
	}
	
	public static void main(String[] args) throws Exception {
		JakartaManager jm = new JakartaManager();
		jm.getopts(args);
		String res = jm.process();
		System.out.println(res);
	}
}
