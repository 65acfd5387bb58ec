package zenvizo.jms.gw.ftp;

/** How files are transferred. */
public enum FTPTransferType {
	ASCII, BINARY
}
