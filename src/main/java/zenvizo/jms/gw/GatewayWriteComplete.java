package zenvizo.jms.gw;

import zenvizo.jms.gw.ftp.FTPClient;

/**
 * Called after a gateway has written one file to an FTP server, with the client still
 * connected. Implementations are named in a "class <FQCN> k=v" post command and get their
 * k=v values through their bean setters.
 */
public interface GatewayWriteComplete {
	void writeCompleted(FTPClient client, String fileName) throws Exception;
}
