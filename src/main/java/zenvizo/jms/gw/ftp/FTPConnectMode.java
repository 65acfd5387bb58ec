package zenvizo.jms.gw.ftp;

/** Who opens the data connection: the server (ACTIVE) or the client (PASV). */
public enum FTPConnectMode {
	ACTIVE, PASV
}
