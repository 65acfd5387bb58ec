package zenvizo.jms.gw.ftp;

/** A failure reply of the FTP server; the message is the reply. */
public class FTPException extends Exception {
	public FTPException(String reply) {
		super(reply);
	}
}
