package zenvizo.jms.gw.ftp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * The gateway's FTP client, on commons-net. Every call that gets a failure reply throws
 * FTPException with that reply; I/O failures throw IOException.
 */
public class FTPClient implements ProtocolCommandListener {
	org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
	PrintWriter log;
	boolean verbose;
	boolean debugResponses;

	/**
	 * Opens the control connection. A timeout of 0 or less keeps the system's defaults; debug
	 * logs the commands and the replies to log.
	 */
	public FTPClient(String host, int port, PrintWriter log, int timeoutMs, boolean debug) throws IOException, FTPException {
		this.log = log;
		verbose = debug;
		debugResponses = debug;
		ftp.addProtocolCommandListener(this);
		FTPClientConfig conf = new FTPClientConfig();
		conf.setUnparseableEntries(true);
		ftp.configure(conf);
		if (timeoutMs > 0) {
			ftp.setConnectTimeout(timeoutMs);
			ftp.setDefaultTimeout(timeoutMs);
			ftp.setDataTimeout(Duration.ofMillis(timeoutMs));
		}
		ftp.connect(host, port);
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
			String reply = reply();
			ftp.disconnect();
			throw new FTPException(reply);
		}
	}

	public void protocolCommandSent(ProtocolCommandEvent e) {
		if (verbose && log != null) {
			String m = e.getMessage();
			if (m.startsWith("PASS "))
				m = "PASS ****\r\n";
			log.print("---> " + m);
			log.flush();
		}
	}

	public void protocolReplyReceived(ProtocolCommandEvent e) {
		if (debugResponses && log != null) {
			log.print(e.getMessage());
			log.flush();
		}
	}

	/** logs the commands sent */
	public void setVerbose(boolean v) {
		verbose = v;
	}

	/** logs the server's replies */
	public void debugResponses(boolean v) {
		debugResponses = v;
	}

	String reply() {
		String r = ftp.getReplyString();
		return r == null ? "no reply" : r.trim();
	}

	void check(boolean ok) throws FTPException {
		if (!ok)
			throw new FTPException(reply());
	}

	public void login(String user, String password) throws IOException, FTPException {
		check(ftp.login(user, password));
	}

	public void setConnectMode(FTPConnectMode mode) {
		if (mode == FTPConnectMode.ACTIVE)
			ftp.enterLocalActiveMode();
		else
			ftp.enterLocalPassiveMode();
	}

	public void setType(FTPTransferType type) throws IOException, FTPException {
		check(ftp.setFileType(type == FTPTransferType.ASCII ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE));
	}

	public void chdir(String dir) throws IOException, FTPException {
		check(ftp.changeWorkingDirectory(dir));
	}

	/** the absolute remote working folder, unquoted */
	public String pwd() throws IOException, FTPException {
		String dir = ftp.printWorkingDirectory();
		check(dir != null);
		return dir;
	}

	public void put(String localPath, String remoteFile) throws IOException, FTPException {
		InputStream in = new FileInputStream(localPath);
		try {
			check(ftp.storeFile(remoteFile, in));
		} finally {
			in.close();
		}
	}

	public void put(byte[] data, String remoteFile) throws IOException, FTPException {
		check(ftp.storeFile(remoteFile, new ByteArrayInputStream(data)));
	}

	/** a failed transfer leaves no local file behind */
	public void get(String localPath, String remoteFile) throws IOException, FTPException {
		File f = new File(localPath);
		boolean ok = false;
		try {
			OutputStream out = new FileOutputStream(f);
			try {
				ok = ftp.retrieveFile(remoteFile, out);
			} finally {
				out.close();
			}
		} finally {
			if (!ok)
				f.delete();
		}
		check(ok);
	}

	public void delete(String remoteFile) throws IOException, FTPException {
		check(ftp.deleteFile(remoteFile));
	}

	/**
	 * AS/400 servers may answer DELE with an intermediate or unusual success code: any reply
	 * below 400 is taken as done.
	 */
	public void deleteAS400(String remoteFile) throws IOException, FTPException {
		check(ftp.dele(remoteFile) < 400);
	}

	public void rename(String from, String to) throws IOException, FTPException {
		check(ftp.rename(from, to));
	}

	public void rmdir(String dir) throws IOException, FTPException {
		check(ftp.removeDirectory(dir));
	}

	public void mkdir(String dir) throws IOException, FTPException {
		check(ftp.makeDirectory(dir));
	}

	/**
	 * Lists dirname (the current folder when null): bare names, or the server's long lines when
	 * full. Never null.
	 */
	public String[] dir(String dirname, boolean full) throws IOException, FTPException {
		if (!full) {
			String[] names = ftp.listNames(dirname);
			if (names == null) {
				check(FTPReply.isPositiveCompletion(ftp.getReplyCode()));
				names = new String[0];
			}
			return names;
		}
		FTPFile[] files = ftp.listFiles(dirname);
		check(FTPReply.isPositiveCompletion(ftp.getReplyCode()));
		String[] lines = new String[files.length];
		for (int i = 0; i < files.length; i++)
			lines[i] = files[i].getRawListing();
		return lines;
	}

	/** the size of a file, or -1 when the server refuses SIZE (a folder, for most servers) */
	public long size(String remoteFile) throws IOException {
		String s = ftp.getSize(remoteFile);
		if (s == null)
			return -1;
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public Date modtime(String remoteFile) throws IOException, FTPException {
		Calendar c = ftp.mdtmCalendar(remoteFile);
		check(c != null);
		return c.getTime();
	}

	public void site(String command) throws IOException, FTPException {
		check(ftp.sendSiteCommand(command));
	}

	public void quit() throws IOException {
		try {
			ftp.logout();
		} finally {
			ftp.disconnect();
		}
	}
}
