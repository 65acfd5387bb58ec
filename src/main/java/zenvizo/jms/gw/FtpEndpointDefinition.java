package zenvizo.jms.gw;

/**
 * A gateway endpoint on an FTP server. mode is the transfer type (ascii or bin), connectMode
 * active or pasv; postCommand is the comma-separated list run after each file is sent.
 */
public class FtpEndpointDefinition extends EndpointDefinition {
	String host;
	int port = 21;
	String user;
	String password;
	String mode;
	String connectMode;
	boolean as400Mode;
	String postCommand;
	String remoteDirectory;

	public String getHost() {
		return host;
	}

	public void setHost(String v) {
		host = v;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int v) {
		port = v;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String v) {
		user = v;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String v) {
		password = v;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String v) {
		mode = v;
	}

	public String getConnectMode() {
		return connectMode;
	}

	public void setConnectMode(String v) {
		connectMode = v;
	}

	public boolean getAs400Mode() {
		return as400Mode;
	}

	public void setAs400Mode(boolean v) {
		as400Mode = v;
	}

	public String getPostCommand() {
		return postCommand;
	}

	public void setPostCommand(String v) {
		postCommand = v;
	}

	public String getRemoteDirectory() {
		return remoteDirectory;
	}

	public void setRemoteDirectory(String v) {
		remoteDirectory = v;
	}

	public String toString() {
		return "FtpEndpointDefinition[" + user + "@" + host + ":" + port + remoteDirectory + "]";
	}
}
