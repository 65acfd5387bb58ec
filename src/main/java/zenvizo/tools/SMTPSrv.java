/*
 * Runs a minimal SMTP receiver that listens on one port and stores each accepted message body as a
 * temporary file in a directory. It serves one client at a time, on the thread that calls run. run
 * opens a plain or SSL server socket and passes every accepted socket to handleCommand, which
 * reads command lines through read, splits them with parseCommand and parseArgument, and answers
 * through write. Command order is enforced with lastCommand, compared against the integer state
 * fields at the end of the class. QUIT and a closed connection both end the session through an
 * unchecked exception, after which 221 is sent and the socket is closed.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import zenvizo.util.Base64Coder;

public class SMTPSrv extends Thread {
	File directory;
	int port = 25;
	/**
	 * Delay in milliseconds slept before each command line is read in handleCommand; zero or less
	 * means no delay.
	 */
	int pause;
	boolean debug = true;			// verbose debugging

	ServerSocket server;

	boolean ssl;
	/**
	 * Largest accepted message body, counted in characters after dot-unstuffing and without line
	 * ends; 1024*1024*27 is 28311552. It is also advertised in the EHLO SIZE line, and a value of
	 * 0 or less turns the limit off.
	 */
	int maxSize = 1024*1024*27; 
	
	/**
	 * Holds the local host name from InetAddress.getLocalHost(), which HELO and EHLO send back in
	 * their 250 replies.
	 */
	String myIpAddress;
	/**
	 * Only adds the " (secured)" suffix to log lines; the SSL listener and STARTTLS set it, and
	 * nothing here sets it back to false, so it also applies to later connections.
	 */
	boolean secured;
	
	private static final String WELCOME_MESSAGE = "220 Welcome to SMTP Server.";
	private static final String MESSAGE_DISCONNECT = "221 SMTP server signing off.";
	private static final String MESSAGE_OK = "250 OK";
	private static final String MESSAGE_COMMAND_ORDER_INVALID = "503 Command not allowed here.";
	private static final String MESSAGE_USER_NOT_LOCAL = "550 User does not exist.";
	private static final String MESSAGE_SEND_DATA = "354 Start mail input; end with <CRLF>.<CRLF>";
	private static final String MESSAGE_INVALID_COMMAND = "500 Command Unrecognized: ";
	private static final String MESSAGE_MESSAGE_TOO_LARGE = "552 Message size exceeds fixed maximum message size.";
	private static final String MESSAGE_AUTH_OK = "235 2.7.0 Accepted";
	private static final String MESSAGE_AUTH_KO = "535 5.7.1 Credentials Rejected";
	private static final String MESSAGE_USER_INVALID = "451 Address is invalid.";
	private static final String MESSAGE_SAVE_MESSAGE_ERROR = "500 Error handling message.";


	private static final String COMMAND_HELO = "HELO";
	private static final String COMMAND_EHLO = "EHLO";
	private static final String COMMAND_RSET = "RSET";
	private static final String COMMAND_NOOP = "NOOP";
	private static final String COMMAND_QUIT = "QUIT";
	private static final String COMMAND_MAIL_FROM = "MAIL";
	private static final String COMMAND_RCPT_TO = "RCPT";
	private static final String COMMAND_DATA = "DATA";
	private static final String COMMAND_STARTTLS = "STARTTLS";
	private static final String COMMAND_AUTH = "AUTH";

	public SMTPSrv() {
		// Messages go to a relative SMTP folder under the working directory unless setDirectory
		// changes it; with a null directory, DATA reads and counts the body without storing it.
		directory = new File("SMTP");
		
	}

	public void setPort(int p) {
		port = p;
	}
	public int getPort() {
		return port;
	}
	public void setPause(int p) {
		pause = p;
	}
	public int getPause() {
		return pause;
	}
	public void setDebug(boolean b) {
		debug = b;
	}
	public boolean getDebug() {
		return debug;
	}
	public void setSsl(boolean b) {
		ssl = b;
	}
	public boolean getSsl() {
		return ssl;
	}
	public int getMaxSize() {
		return maxSize;
	}
	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}
	public void setDirectory(File dir) {
		directory = dir;
	}
	public File getDirectory() {
		return directory;
	}

	/**
	 * Each option that takes a value is read only when a further argument exists, so a trailing
	 * "-p" is ignored; a non-numeric value for -p, -t or -size throws NumberFormatException.
	 */
	public static void main(String[] args) {
	
		SMTPSrv smtp = new SMTPSrv();
		for (int i = 0; i < args.length; i++) {
			if ("-p".equals(args[i]) && i < (args.length-1)) {
				smtp.setPort(Integer.parseInt(args[++i]));
			} else if ("-t".equals(args[i]) && i < (args.length-1)) {
				smtp.setPause(Integer.parseInt(args[++i]));
			} else if ("-f".equals(args[i]) && i < (args.length-1)) {
				smtp.setDirectory(new File(args[++i]));
			} else if ("-q".equals(args[i])) {
				smtp.setDebug(false);
			} else if ("-ssl".equals(args[i])) {
				smtp.setSsl(true);
			} else if ("-size".equals(args[i]) && i < (args.length-1)) {
				smtp.setMaxSize(Integer.parseInt(args[++i]));
			}
		}
		// Calls run directly, so the server loop occupies the main thread instead of a new one.
		smtp.run();
	}

	public void run() {
		SSLServerSocketFactory ssf = null;

		try {
			if (!ssl) {
				server = new ServerSocket(port);
			} else {
				// With -ssl every connection is TLS from the first byte, using the JVM's default
				// SSL context.
				ssf = (SSLServerSocketFactory) SSLServerSocketFactory
						.getDefault();
				server = ssf.createServerSocket(port);
				((SSLServerSocket) server)
						.setEnabledCipherSuites(ssf.getDefaultCipherSuites());
				secured = true;
				// Only prints the supported suites to stderr for diagnosis; the enabled set stays
				// the defaults chosen above.
				if (ssf.getSupportedCipherSuites() != null) {
					for (int i = 0; i < ssf.getSupportedCipherSuites().length; i++) {
						System.err.println("supported ["
								+ ssf.getSupportedCipherSuites()[i] + "]");
					}
				} else {
					System.err.println("no CipherSuites supported");
				}
			}

			myIpAddress = InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			System.err.println("SMTP: error: cannot create server socket ("
					+ e.getMessage() + ")");
			// Without a socket there is nothing to serve, so run returns.
			return;
		}
		log( "listening on port " + port);

		// Connections are served one after another: handleCommand returns only when its session
		// ends, and a failure in one session is logged so that the loop keeps accepting.
		for (;;) {
			// accept new connection
			Socket socket;

			try {
				socket = server.accept();
				SSLSocket securedSocket = null;
				if (ssl) {
					securedSocket = (SSLSocket) socket;
				}
				log( "accepted connection from "
						+ socket.getInetAddress().getHostName());
				handleCommand(socket);
			} catch (Exception e) {
				log( "SMTP error: accept connection failed : "
						+ e.toString());
				if (ssl)
					e.printStackTrace();
			}

		}
	}

	private boolean acceptAddress(String s) {
		log( "accept address [" + s + "]");
		return true;
	}

	private boolean authUser(String user, String pass) {
		return true;
	}

	/**
	 * Runs one SMTP session to its end, keeping fromAddress and toAddress per session; the finally
	 * block always sends 221 and closes the socket.
	 */
	private void handleCommand(Socket socket) {
		PrintWriter out = null;
		BufferedReader in = null;
		
		int lastCommand = NONE;
		String fromAddress = null;
		String toAddress = null;
		boolean tlsStarted = false;

		try {

			out = new PrintWriter(socket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

			// SEND: 220 Welcome message
			write(out, WELCOME_MESSAGE);

			// The loop has no normal exit: a QUIT line, or a null from readLine, raises a
			// RuntimeException, which the first catch swallows so that the finally block can send
			// 221.
			restart: while (true) {
				if (pause > 0)
					Thread.currentThread().sleep(pause);

				// read command
				String inputString = read(in);
				// Throws before any reply if the command word is QUIT.
				String command = parseCommand(inputString);
				
				String argument = parseArgument(inputString);

				// Command words are compared after upper-casing, so "helo" and "HELO" match alike.
				if (command.equals(COMMAND_HELO)) {

					write(out, "250 " + myIpAddress);
					lastCommand = HELO;

				} else if (command.equals(COMMAND_EHLO)) {

					// Multi-line reply: every line but the last starts with "250-", and the final
					// "250 " tells the client the list is complete; STARTTLS is offered only
					// before TLS, and AUTH only after it.
					write(out, "250-" + myIpAddress);
					write(out, "250-SIZE " + maxSize);
					if (!tlsStarted) {
						write(out, "250-STARTTLS");
					} else {
						write(out, "250-AUTH LOGIN PLAIN");
					}
					write(out, "250 ENHANCEDSTATUSCODES");
					lastCommand = EHLO;

				} else if (command.equals(COMMAND_STARTTLS)) {

					// The ready reply has to reach the client in plain text before the handshake
					// starts, which the flush in write ensures.
					write(out, "220 2.0.0 Ready to start TLS");
					Socket old = socket;
					SSLSocketFactory sfact = (SSLSocketFactory) SSLSocketFactory
							.getDefault();
					// Layers TLS over the open socket; the final true makes closing the TLS socket
					// also close the plain one, and setUseClientMode(false) makes this side act as
					// the server in the handshake.
					SSLSocket securedSocket = (SSLSocket) sfact.createSocket(
							old, old.getInetAddress().getHostName(), old
									.getPort(), true);
					securedSocket
							.setEnabledCipherSuites(sfact.getDefaultCipherSuites());
					securedSocket.setUseClientMode(false);
					securedSocket.startHandshake();
					socket = securedSocket;
					// Writer and reader are rebuilt on the TLS streams, since the old ones would
					// still use the raw bytes; any plain text already buffered in the old reader
					// is dropped.
					out = new PrintWriter(socket.getOutputStream(), true);
					secured = true;
					in = new BufferedReader(new InputStreamReader(socket
							.getInputStream()));
					tlsStarted = true;
					// With STARTTLS as the last command, MAIL FROM is refused with 503 until the
					// client sends EHLO or HELO again.
					lastCommand = STARTTLS;

				} else if (command.equals(COMMAND_AUTH) && argument.toUpperCase().startsWith("LOGIN")) {

					// SEND BASE64 Username:
					write(out, "334 " + Base64Coder.encode("Username:"));

					// RECEIVE BASE64 Username
					String user = Base64Coder.decode(read(in));

					// SEND BASE64 Password:
					write(out, "334 " + Base64Coder.encode("Password:"));

					// RECEIVE BASE64 Password
					String password = Base64Coder.decode(read(in));

					/*
					 * SEND AUTHENTICATION OK if its ok in other case return
					 * error
					 */
					if (authUser(user, password)) {
						// AUTH with any mechanism other than LOGIN, such as PLAIN, does not reach
						// this branch and gets the 500 unknown-command reply instead.
						write(out, MESSAGE_AUTH_OK);
					} else {
						write(out, MESSAGE_AUTH_KO);
					}
					
					// Setting RSET lets MAIL FROM follow directly.
					lastCommand = RSET; // login can be done always.

				} else if (command.equals(COMMAND_NOOP)) {

					// RECEIVE: NO OPERATION
					write(out, MESSAGE_OK);

				} else if (command.equals(COMMAND_RSET)) {

					// RECEIVE: RESET BUFFERS
					write(out, MESSAGE_OK);
					// RSET only moves the state so that a new MAIL FROM is allowed; fromAddress
					// and toAddress keep their values until they are overwritten.
					lastCommand = RSET;

				} else if (command.equals(COMMAND_MAIL_FROM) && inputString.toUpperCase().startsWith("MAIL FROM:")) {

					// RECEIVE: MAIL FROM
					if (lastCommand == HELO || lastCommand == EHLO || lastCommand == NONE  || lastCommand == RSET) {
						fromAddress = parseAddress(inputString.substring("MAIL FROM:".length()));
						write(out, MESSAGE_OK);
						lastCommand = MAIL_FROM;
					} else {
						// RECEIVE: COMMAND MAIL FROM INVALID
						write(out, MESSAGE_COMMAND_ORDER_INVALID);
					}

				} else if (command.equals(COMMAND_RCPT_TO) && inputString.toUpperCase().startsWith("RCPT TO:")) {

					// RECEIVE: RCPT TO
					if (lastCommand == MAIL_FROM || lastCommand == RCPT_TO) {

						// Repeated RCPT TO lines are allowed, but each one replaces toAddress, so
						// only the last recipient is kept.
						toAddress = parseAddress(inputString.substring("RCPT TO:".length()));
						if (acceptAddress(toAddress)) {
							write(out, MESSAGE_OK);
						} else {
							write(out, MESSAGE_USER_NOT_LOCAL);
						}
						lastCommand = RCPT_TO;
					} else {
						// RECEIVE: COMMAND RCPT TO INVALID
						write(out, MESSAGE_COMMAND_ORDER_INVALID);
					}

				} else if (command.equals(COMMAND_DATA)) {

					// RECEIVE: DATA
					if (lastCommand == RCPT_TO) {
						// SEND: 354 Start mail input; end with <CRLF>.<CRLF>
						write(out, MESSAGE_SEND_DATA);

						// With no directory set, pw and file stay null and the body is only read
						// and counted.
						PrintWriter pw = null;
						File file = null;
						if (directory != null) {
							if (!directory.exists())
								directory.mkdirs();
							// createTempFile picks a new unique name starting with "pop" and
							// ending in ".msg", so stored messages do not overwrite each other.
							file = File.createTempFile("pop", ".msg", directory);
							pw = new PrintWriter(new FileOutputStream(file), true);
						}

						// RECEIVE: MAIL MESSAGE DATA

						int bytes = 0;
						// Logging is switched off while the body is read, so the 552 reply sent
						// inside the loop is not logged; the old value is restored after the loop.
						boolean old = debug;
						debug = false;

						String str;
						boolean error = false;
						// Reads raw lines until the lone dot or end of stream, bypassing read so
						// that body lines are neither trimmed nor logged.
						while ((str = in.readLine()) != null && !".".equals(str)) {
							if (str.startsWith(".")) str = str.substring(1); // dot-unstuffing
							// Counts characters, not bytes, without line ends. Example with
							// maxSize 10: lines "hello" and "world!" give 5, then 11, so 552 is
							// sent once and every later line is read but not written.
							bytes += str.length();
							if (!error && maxSize > 0 && bytes > maxSize) {
								// RECEIVE: MESSAGE IS TOO LARGE (the rest is read up to the lone dot)
								write(out, MESSAGE_MESSAGE_TOO_LARGE);
								error = true;
							}
							if (pw != null && !error)
								pw.println(str);
						}
						if (str == null) error = true; // the client left before the lone dot: the message is not complete

						debug = old;
						log( bytes + " bytes received");
						// An incomplete or oversized message has its partly written file removed.
						if (pw != null) {
							pw.close();
							if (!error) {
								// RECEIVE: MESSAGE STORAGE OK
								log( "message saved in "
										+ file.getAbsolutePath());
							} else {
								// RECEIVE: MESSAGE STORAGE KO
								// delete file because of no complete
								file.delete();
								log( 
										str == null ? "message deleted because the client left" : "message deleted because max size reached");
							}
						}
						// After an error the client has either gone or already received 552, so no
						// 250 follows.
						if (!error)
							write(out, MESSAGE_OK);
						// Resetting to RSET lets the next transaction start with MAIL FROM without
						// a new HELO.
						lastCommand = RSET;
					} else {
						// RECEIVE: COMMAND DATA INVALID
						write(out, MESSAGE_COMMAND_ORDER_INVALID);
					}

				} else {

					// RECEIVE: COMMAND UNKNOWN
					write(out, MESSAGE_INVALID_COMMAND + command);

				}

			}

		} catch (RuntimeException e) {

		} catch (Exception e) {
			// Checked failures, such as an I/O error or a failed TLS handshake, are printed; the
			// session still ends through finally.
			e.printStackTrace();

		} finally {

			// Failures here are ignored because the peer may already be gone.
			try {
				/* SEND: <<< 221 SMTP server signing off.*/
				write(out, MESSAGE_DISCONNECT);
			} catch (Exception e) {
			}
			try {
				/* CLOSE THE SOCKET */
				socket.close();
			} catch (Exception ignore) {
			}

		}

	}

	/**
	 * Ends every reply with CRLF explicitly instead of using println, whose line separator depends
	 * on the platform.
	 */
	private void write(PrintWriter out, String message) throws IOException {
		log( "--> " + message);
		out.print(message + "\r\n");
		out.flush();
	}

	/**
	 * Trims surrounding whitespace; at end of stream readLine returns null and the trim raises
	 * NullPointerException, which ends the session in handleCommand.
	 */
	private String read(BufferedReader in) throws IOException {
		String inputLine = in.readLine().trim();
		log( "<-- " + inputLine);
		return inputLine;
	}

	/**
	 * Returns the text up to the first space, or the whole line, upper-cased; "rcpt TO:<x>" gives
	 * "RCPT".
	 */
	private String parseCommand(String inputString) {
		int index = inputString.indexOf(" ");
		if (index == -1) {
			String command = inputString.toUpperCase();
			checkQuit(command);
			return command;
		} else {
			String command = inputString.substring(0, index).toUpperCase();
			checkQuit(command);
			return command;
		}
	}

	/**
	 * Returns everything after the first space with its case unchanged, or an empty string; "AUTH
	 * login" gives "login".
	 */
	private String parseArgument(String inputString) {
		int index = inputString.indexOf(" ");
		if (index == -1) {
			return "";
		} else {
			return inputString.substring(index + 1);
		}
	}

	/**
	 * QUIT is signalled by an exception so that handleCommand leaves its loop from any point and
	 * still replies 221 in its finally block.
	 */
	private void checkQuit(String command) {
		if (command.equals(COMMAND_QUIT))
			throw new RuntimeException("(quit)");
	}

	/**
	 * Keeps the text between the first "<" and the next ">"; "<a@b> SIZE=5" gives "a@b", and input
	 * without brackets, such as " a@b", is returned untouched, leading space included.
	 */
	private String parseAddress(String address) {
		int index = address.indexOf("<");
		if (index != -1)
			address = address.substring(index + 1);
		index = address.indexOf(">");
		if (index != -1)
			address = address.substring(0, index);
		return address;
	}
		
	void log(String msg) {
		if ( debug){
            System.err.println(msg+ (secured?" (secured)":""));
		}
	}


	/**
	 * State codes for lastCommand; they are instance fields, compared by value only.
	 */
	public int NONE = 0;
	public int HELO = 1;
	public int QUIT = 2;
	public int MAIL_FROM = 3;
	public int RCPT_TO = 4;
	public int DATA = 5;
	public int DATA_FINISHED = 6;
	public int RSET = 7;
	public int EHLO = 8;
	public int STARTTLS = 9;
	public int AUTH_LOGIN = 10;

}
