/*
 * Runs an FTP client from the command line in one of three ways: semicolon-separated commands
 * given with -c, a script file run with -c exec, or commands typed at a prompt on stdin. Every
 * path works through the shared ftpClient, which connect() builds from host, port, user, pass,
 * mode and type; each operation connects lazily when connected is false. remoteDir is applied once
 * and then cleared by process() and connect(), while nb keeps counting transferred files over the
 * whole run. gateway() fills the gw fields from an XML server configuration, and script() and
 * processPostCommand() read them. The class is also its own Comparator, which multiplePut uses to
 * sort local files before sending them.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.StringTokenizer;

import zenvizo.jms.gw.FtpEndpointDefinition;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.GatewayWriteComplete;
import zenvizo.jms.gw.QueueEndpointDefinition;
import zenvizo.jms.gw.ftp.FTPClient;
import zenvizo.jms.gw.ftp.FTPConnectMode;
import zenvizo.jms.gw.ftp.FTPException;
import zenvizo.jms.gw.ftp.FTPTransferType;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;

/**
 * Comparator over local File names, ignoring case, so that multiplePut sends a directory's files
 * in a repeatable order.
 */
public class Ftp implements Comparator {
	/**
	 * Replaced on every connect(); it stays null until the first connection, so it is only used
	 * after one of the connect checks.
	 */
	FTPClient ftpClient;
	String host;
	int    port = 21;
	String user;
	String pass;
	/**
	 * In process() and connect(), this is changed into once and then set to null, so later
	 * commands stay in whatever directory the server is in. The public put/mput/rput/get methods
	 * keep it and move back to it whenever pwd differs.
	 */
	String remoteDir;
	/**
	 * Local source or target directory for the process() transfers; when null, they fall back to
	 * the user.dir system property.
	 */
	String localDir;
	/**
	 * "active" in any case selects active mode in connect(); every other value selects passive
	 * mode.
	 */
	String mode = "active";
	/**
	 * "ascii" in any case selects ASCII transfers in connect(); every other value, the default
	 * "bin" included, selects binary.
	 */
	String type = "bin";
	/**
	 * Command string from -c. connect() skips its initial chdir to remoteDir whenever this is
	 * non-null, including "exec".
	 */
	String cmd;
	String file;
	boolean debug = false;
	/**
	 * Switches deletes to FTPClient.deleteAS400 in delete(), process() del and recursiveDelete.
	 */
	boolean as400 = false;
	boolean verbose = false;
	/**
	 * Set by syntax() and scriptSyntax() so that main() returns right after option parsing,
	 * without connecting.
	 */
	boolean exit = false;
	/**
	 * Number of files sent, fetched or deleted. It is never reset, so the totals printed by
	 * process() include earlier commands of the same run.
	 */
	int     nb = 0;
	boolean connected;
	String prompt = "Ftp:/>";
	/**
	 * True only at the interactive prompt. It enables the inline arguments of rput, mput, rget,
	 * mget, del, rdel and rmdir, and keeps an IOException from ending the session.
	 */
	boolean commandLine;
	/**
	 * File paths collected by -list. When this list is non-empty, the put and get branches of
	 * process() transfer it in place of file.
	 */
	ArrayList liste = new ArrayList();
	/**
	 * Comma-separated post commands that processPostCommand runs after each uploaded file.
	 */
	String postCommand;
	
	/**
	 * Set by gateway() and cleared by disconnect(). Scripts reach them through the $gw
	 * placeholders, and gwDiscard makes processPostCommand delete each local file after sending
	 * it.
	 */
	String gwRemoteDir;
	String gwLocalDir;
	boolean gwDiscard;
	int timeout;

	public void setHost(String v) {
		host = v;
	};

	public void setPort(int v) {
		port = v;
	}

	public void setUser(String v) {
		user = v;
	}

	public void setPassword(String v) {
		pass = v;
	}

	public void setMode(String v) {
		mode = v;
	}

	public void setType(String v) {
		type = v;
	}

	public void setDirectory(String v) {
		remoteDir = v;
	}
	
	public void setAs400(boolean v) {
		as400 = v;
	}

	public void setDebug(boolean v) {
		debug = v;
	}

	public void setPostCommand(String v) {
		postCommand = v;
	}

	public void setTimeout(int v) {
		timeout = v;
	}


	/** 
	 * put a file to the remote directory, then runs the post commands.
	 * @param f local file
	 * @throws IOException in case of failure
	 */
	public void put(File f) throws IOException {	    
        try {
            if (!connected) connect();

            // The remote directory is changed only when the server reports a different one. Going
            // to "/" first makes a relative remoteDir resolve from the root, so repeated calls
            // land in the same place.
            String here = ftpClient.pwd();
            if (remoteDir!=null && !here.equals(remoteDir)) {
                ftpClient.chdir("/");
                ftpClient.chdir(remoteDir);
            }
            
            // The file is stored under its bare name in the current remote directory, so local
            // subdirectories in the path are not recreated.
            ftpClient.put(f.getAbsolutePath(), f.getName());
    		// Post commands run only after the upload succeeds. If any of them fails, this call
    		// fails too.
    		processPostCommand(f);
    		
        } catch (FTPException e) {
            throw new IOException(e.getMessage());
        }
    }
	
	/** 
	 * put the files of a local directory to the remote directory.
	 * @param dir local directory
	 * @throws IOException in case of failure
	 */
	public void mput(File dir) throws IOException {	    
        try {
            if (!connected) connect();

            String here = ftpClient.pwd();
            if (remoteDir!=null && !here.equals(remoteDir)) {
                ftpClient.chdir("/");
                ftpClient.chdir(remoteDir);
            }

            // Non-recursive: only the regular files directly inside dir are sent, and
            // subdirectories are skipped.
            multiplePut(dir,false);
            
        } catch (FTPException e) {
            throw new IOException(e.getMessage());
        }
    }
	
	/** 
	 * put the files of a local directory (recursively) to the remote directory.
	 * @param dir local directory
	 * @throws IOException in case of failure
	 */
	public void rput(File dir) throws IOException {	    
        try {
            if (!connected) connect();

            String here = ftpClient.pwd();
            if (remoteDir!=null && !here.equals(remoteDir)) {
                ftpClient.chdir("/");
                ftpClient.chdir(remoteDir);
            }

            // Recursive: subdirectories are created on the server as needed, and the server is
            // back in the starting directory afterwards.
            multiplePut(dir,true);
        } catch (FTPException e) {
            throw new IOException(e.getMessage());
        }
    }

	/** 
	 * get a file from the remote directory.
	 * @param remoteFilename remote file name
	 * @param localFile local file, or directory to store the file in
	 * @throws IOException in case of failure
	 */
	public void get(String remoteFilename, File localFile) throws IOException {	    
        try {
            if (!connected) connect();

            String here = ftpClient.pwd();
            if (remoteDir!=null && !here.equals(remoteDir)) {
                ftpClient.chdir("/");
                ftpClient.chdir(remoteDir);
            }
            File f;
            // An existing local directory receives the file under its remote name; any other path
            // is used as the target itself. For example, get("a.txt", new File("/tmp")) writes
            // /tmp/a.txt.
            if (localFile.isDirectory())
            	f = new File(localFile,remoteFilename);
            else
            	f = localFile;
            ftpClient.get(f.getAbsolutePath(), remoteFilename);    
        } catch (FTPException e) {
            throw new IOException(e.getMessage());
        }
    }

    /** 
	 * get the files of a remote directory.
	 * @param remoteDir directory
	 * @param localDest local destination directory
	 * @throws IOException in case of failure
	 */
	public void mget(String remoteDir,File localDest) throws IOException {	    
        try {
            if (!connected) connect();
            // recursiveGet adds a subdirectory named after remoteDir under this one, so mget("in",
            // new File("/tmp/x")) writes into /tmp/x/in.
            if (!localDest.exists()) localDest.mkdirs();
            
            String local = localDest.getAbsolutePath();
            // remoteDir is resolved against the server's current directory. For mget the server
            // stays inside it afterwards, because only the recursive descents step back with "..".
            recursiveGet(local, remoteDir,false);	        
        } catch (FTPException e) {
            throw new IOException(e.getMessage());
        }
    }

    /** 
	 * get the files of a remote directory recursively.
	 * @param remoteDir directory
	 * @param localDest local destination directory
	 * @throws IOException in case of failure
	 */
	public void rget(String remoteDir,File localDest) throws IOException {	    
        try {
            if (!connected) connect();
            if (!localDest.exists()) localDest.mkdirs();
            
            String local = localDest.getAbsolutePath();
            recursiveGet(local, remoteDir,true);	        
        } catch (FTPException e) {
            throw new IOException(e.getMessage());
        }
    }

	/**
	 * Delete a remote file.
	 * @param file
	 * @throws IOException is case of failure
	 */
	public void delete(String file) throws IOException {	    
        try {
            if (!connected) connect();

            if (!as400) 
            	ftpClient.delete(file);
            else
            	ftpClient.deleteAS400(file);
	    
        } catch (FTPException e) {
            throw new IOException(e.getMessage());
        }
    }

	/**
	 * Delete multiple files
	 * @param dir
	 * @throws IOException is case of failure
	 */
	public void mdel(String dir) throws IOException {	    
        try {
            if (!connected) connect();

            // recursiveDelete deletes the files, steps to the parent and then removes dir itself,
            // so the server ends up in dir's parent.
            recursiveDelete(dir,false);
	    
        } catch (FTPException e) {
            throw new IOException(e.getMessage());
        }
    }
	
	/**
	 * Delete recursively multiple files
	 * @param dir
	 * @throws IOException is case of failure
	 */
	public void rdel(String dir) throws IOException {	    
        try {
            if (!connected) connect();

            recursiveDelete(dir,true);
	    
        } catch (FTPException e) {
            throw new IOException(e.getMessage());
        }
    }

	/**
	 * CD the specified dir
	 * @param dir
	 * @throws IOException is case of failure
	 */
	public void cd(String dir) throws IOException {	    
        try {
            if (!connected) connect();

            // Only the server's working directory changes. A non-null remoteDir still pulls the
            // next put or get back to it.
            ftpClient.chdir(dir);
	    
        } catch (FTPException e) {
            throw new IOException(e.getMessage());
        }
    }

	/**
	 * Rename remote file
	 * @param from
	 * @param to
	 * @throws IOException is case of failure
	 */
	public void rename(String from, String to) throws IOException {	    
        try {
            if (!connected) connect();

            ftpClient.rename(from, to);
	    
        } catch (FTPException e) {
            throw new IOException(e.getMessage());
        }
    }
	
	/**
	 * Delete the specified remote directory
	 * @param dir
	 * @throws IOException is case of failure
	 */
	public void rmdir(String dir) throws IOException {	    
        try {
            if (!connected) connect();

            ftpClient.rmdir(dir);
	    
        } catch (FTPException e) {
            throw new IOException(e.getMessage());
        }
    }

	/**
	 * Create the specified remote directory
	 * @param dir
	 * @throws IOException is case of failure
	 */
	public void mkdir(String dir) throws IOException {	    
        try {
            if (!connected) connect();

            ftpClient.mkdir(dir);
	    
        } catch (FTPException e) {
            throw new IOException(e.getMessage());
        }
    }

	/**
	 * Returns the server's listing of path as given by FTPClient.dir: names only, or full listing
	 * lines when detailed is true.
	 */
	public String[] list(String path, boolean detailed) throws IOException {	    
        try {
            if (!connected) connect();

            return ftpClient.dir(path, detailed);
        } catch (FTPException e) {
            throw new IOException(e.getMessage());
        }
    }

	/**
	 * Reads the script one line at a time and dispatches on the first token. Every command shares
	 * this object's fields, so host, user and the other settings must come before the first
	 * transfer, which connects lazily. A missing argument makes nextToken throw
	 * NoSuchElementException, which ends the script, as does any failed transfer except mkdir.
	 */
	public void script(String script) throws Exception {
		String line;		
		BufferedReader in = new BufferedReader( new FileReader(script) );
		try {
		while((line = in.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0) continue;
			if (line.startsWith("#")) continue;	// comment line
			StringTokenizer st = new StringTokenizer(line);
			// This local cmd hides the field. connect() still reads the field, which is "exec"
			// when the script was started from main(), so the initial chdir is skipped.
			String cmd = st.nextToken();
			if ("host".equals(cmd)) {
				setHost(st.nextToken());
			} else if ("port".equals(cmd)) {
				setPort(Integer.parseInt(st.nextToken()));				
			} else if ("user".equals(cmd)) {
				setUser(st.nextToken());
			} else if ("pass".equals(cmd)) {
				setPassword(st.nextToken());
			} else if ("mode".equals(cmd)) {
				setMode(st.nextToken());	
			} else if ("type".equals(cmd)) {
				setType(st.nextToken());
			} else if ("pc".equals(cmd)) {
				// Keeps the whole rest of the line, because post commands contain spaces. "pc
				// rename %f done/%f" stores "rename %f done/%f".
				setPostCommand(line.substring(cmd.length()+1).trim());
			} else if ("as400".equals(cmd)) {
					// as400 and debug take no argument and can only switch the setting on. debug
					// also turns verbose on.
					setAs400(true);
			} else if ("debug".equals(cmd)) {
					setDebug(true);
					verbose = true;
			} else if ("verbose".equals(cmd)) {
				verbose = true;
			} else if ("connect".equals(cmd)) {
				connect();
			} else if ("gateway".equals(cmd)) {
				// Only loads settings. A following connect, or the first transfer, uses the host
				// and login taken from the gateway.
				gateway(st.nextToken());
			} else if ("disconnect".equals(cmd)) {
				disconnect();
			} else if ("cd".equals(cmd)) {
				String s = st.nextToken();
				// "$gw" stands for the gateway's remote directory, which is only set after a
				// gateway line.
				if ("$gw".equals(s))
                    s = gwRemoteDir;
				cd(s);
			} else if ("put".equals(cmd)) {
				String s = st.nextToken();
				// "$gw/name" is resolved in the gateway's local queue directory. With gwLocalDir
				// "/data/q", "put $gw/a.xml" sends /data/q/a.xml.
				if (s.startsWith("$gw/"))
                    s = gwLocalDir+File.separator+s.substring(4);
				put(new File(s));
			} else if ("mput".equals(cmd)) {
				String s = st.nextToken();
				// "mput $gw" sends every file of the gateway's local queue directory and runs the
				// post commands on each.
				if ("$gw".equals(s))
                    s = gwLocalDir;
				mput(new File(s));	
			} else if ("rput".equals(cmd)) {
				String s = st.nextToken();
				if ("$gw".equals(s))
                    s = gwLocalDir;
				rput(new File(s));	
			} else if ("get".equals(cmd)) {
				get(st.nextToken(),new File(st.nextToken()));
			} else if ("mget".equals(cmd)) {
				mget(st.nextToken(),new File(st.nextToken()));
			} else if ("rget".equals(cmd)) {
				rget(st.nextToken(),new File(st.nextToken()));
			} else if ("delete".equals(cmd)) {
				delete(st.nextToken());
			} else if ("mdel".equals(cmd)) {
				mdel(st.nextToken());
			} else if ("rdel".equals(cmd)) {
				rdel(st.nextToken());
			} else if ("rmdir".equals(cmd)) {
				rmdir(st.nextToken());
			} else if ("mkdir".equals(cmd)) {
				// A mkdir failure is only reported, and only in verbose or debug mode. This lets a
				// script create a directory that may already exist, whereas every other failing
				// command ends the script.
				try {
					mkdir(st.nextToken());
				} catch (IOException ioe) {
					if (verbose||debug) System.err.println(line+": "+ioe.getMessage());
				}
			} else if ("rename".equals(cmd)) {
				rename(st.nextToken(),st.nextToken());
			} else if ("exit".equals(cmd)) {
				break;
			} else {
				// An unknown command is reported, and the script goes on with the next line.
				System.err.println(line+": unsupported command");
			}	
		}
		} finally {
			// The reader is closed even when a command throws or exit ends the loop early.
			in.close();
		}
	}

    /**
     * Loads the gateway named name from ${zenvizo.base}/conf/jeefs.xml and copies its FTP endpoint
     * settings into this object. A gateway that does not write to FTP, or does not read from a
     * queue, leaves all settings unchanged. An unknown gateway, or a missing base or file, throws.
     */
    void gateway(String name) throws IOException {
        try {
            // Builds <zenvizo.base>/conf/jeefs.xml; for example, a base of /opt/z gives
            // /opt/z/conf/jeefs.xml.
            StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
            sb.append(File.separator).append("conf");
            sb.append(File.separator).append("jeefs.xml");
            String xml = new String(FileContent.getContent(sb.toString()));
            // The whole file is read into a string and turned into a JmsServer by
            // FileUtility.FromXml.
            JmsServer jeefs = (JmsServer)FileUtility.FromXml(xml, new JmsServer());
    
            GatewayDefinition gd = jeefs.getGatewayDefinition(name);
            if (!(gd.getWriteTo() instanceof FtpEndpointDefinition)) {
                // The "(1)" and "(2)" tags show which of the two checks rejected the gateway.
                if (verbose) System.err.println(name+" (1) : "+gd);
                return;
            }
            if (!(gd.getReadFrom() instanceof QueueEndpointDefinition)) {
                if (verbose) System.err.println(name+" (2) : "+gd);
                return;
            }
            
            FtpEndpointDefinition wt = (FtpEndpointDefinition)gd.getWriteTo();
            host = wt.getHost();
            port = wt.getPort();
            user = wt.getUser();
            pass = wt.getPassword();
            // The endpoint's connect mode goes to mode (active or passive) and its getMode value
            // goes to type (ASCII or binary), which are the fields connect() reads.
            mode = wt.getConnectMode();
            type = wt.getMode();
            as400 = wt.getAs400Mode();
            postCommand = wt.getPostCommand();
            // The directory is kept in gwRemoteDir, not remoteDir, so it only applies where a
            // script writes $gw.
            gwRemoteDir = wt.getRemoteDirectory();
            
            QueueEndpointDefinition rf = (QueueEndpointDefinition)gd.getReadFrom();
            QueueDefinition qd = jeefs.getQueueDefinition(rf.getQueueName());
            // The local directory is the read queue's path, with system properties expanded by
            // StringUtility.parseSystemProperty.
            gwLocalDir = StringUtility.parseSystemProperty(qd.getPath());
            // A queue that discards on acknowledge makes processPostCommand delete each local file
            // once it has been sent. This stays in effect until disconnect().
            if ("discard".equals(qd.getOnAcknowledge()))
                gwDiscard = true;

        } catch (Exception e) {
            // Every failure, including a null definition or a missing property, becomes an
            // IOException that carries the gateway name and the original exception.
            throw new IOException(name + ": " + e, e);
        }
    }
	
	/**
	 * Prints the script and post-command syntax and sets exit, so main() stops without running
	 * anything.
	 */
	void scriptSyntax() {
		System.out.println("Script commands :");
		System.out.println("\thost <host>");
		System.out.println("\tport <port>");
		System.out.println("\tuser <user>");
		System.out.println("\tpass <password>");
		System.out.println("\tmode <pasv | active>");
		System.out.println("\ttype <ascii | bin>");
		System.out.println("\tpc <postCommand>");
		System.out.println("\tas400");
		System.out.println("\tdebug");
		System.out.println("\tverbose");
		System.out.println("\tconnect");
		System.out.println("\tdisconnect");
		System.out.println("\texit");
		System.out.println("FTP commands :");
		System.out.println("\tcd <dir>");
		System.out.println("\tput <localFile>");
		System.out.println("\tmput <localDir>");
		System.out.println("\trput <localDir>");
		System.out.println("\tget < file> <localDir>");
		System.out.println("\tmget <dir> <localDir>");
		System.out.println("\trget <dir> <localDir>");
		System.out.println("\tdelete < file>");
		System.out.println("\tmdel <dir>");
		System.out.println("\trdel <dir>");
		System.out.println("\trmdir <dir>");
		System.out.println("\tmkdir <dir>");
		System.out.println("\trename <old> <new>");
		System.out.println("PostProcess commands :");
		System.out.println("\trename <from> <to>");
		System.out.println("\tdelete < file>");
		System.out.println("\tldelete");
		System.out.println("\tempty < file>");
		System.out.println("\tnoempty < file> <content>");
		System.out.println("\tclass <className> <par1=value> <par2=value>");

		exit = true;		
	}

	/**
	 * An option that takes a value applies only if a value follows it; otherwise it is ignored
	 * without a message. Later occurrences override earlier ones, so "-h a -h b" connects to b.
	 */
	private void getOpts(String[] args) {
		for (int i = 0; i < args.length; i++) {
			if ("-h".equals(args[i]) && i < (args.length - 1))
				host = args[++i];
			else if (("-u".equals(args[i]) || "-user".equals(args[i])) && i < (args.length - 1))
				user = args[++i];
			else if (("-p".equals(args[i]) || "-pass".equals(args[i])) && i < (args.length - 1))
				pass = args[++i];
			else if (("-P".equals(args[i]) || "-port".equals(args[i]))&& i < (args.length - 1))
				port = Integer.parseInt(args[++i]);
			else if ("-timeout".equals(args[i]) && i < (args.length - 1))
			    timeout = Integer.parseInt(args[++i]);
			else if (("-d".equals(args[i]) || "-rdir".equals(args[i])) && i < (args.length - 1))
				remoteDir = args[++i];
			else if (("-l".equals(args[i]) || "-ldir".equals(args[i])) && i < (args.length - 1))
				localDir = args[++i];
			else if (("-c".equals(args[i]) || "-cmd".equals(args[i])) && i < (args.length - 1))
				cmd = args[++i];
			else if (("-m".equals(args[i]) || "-mode".equals(args[i])) && i < (args.length - 1))
				mode = args[++i];
			else if (("-t".equals(args[i]) || "-type".equals(args[i])) && i < (args.length - 1))
				type = args[++i];
			else if (("-f".equals(args[i]) || "-file".equals(args[i])) && i < (args.length - 1))
				file = args[++i];
			else if (("-pc".equals(args[i]) || "-postcommand".equals(args[i])) && i < (args.length - 1))
				postCommand = args[++i];
			else if ("-list".equals(args[i]) && i < (args.length - 1)) {
				// -list takes every remaining argument as a file path, so it has to come last on
				// the command line.
				int j = 0;
				i++;
				for (; i < args.length; i++) {
					liste.add(args[i]);
					j++;
				}
			} else if ("-v".equals(args[i])) {
				verbose = true;
			} else if ("-debug".equals(args[i])) {
				verbose = true;
				debug = true;
			} else if ("-as400".equals(args[i])) {
				as400 = true;
			} else if ("-?".equals(args[i])||"-help".equals(args[i])) {
				// Both help options set exit, so main() returns after printing.
				syntax();
			} else if ("-X".equals(args[i])) {
				scriptSyntax();
			}
		}

	}

	private void syntax() {
		System.out.println("Syntax: Ftp <-h host>[-P port]<-u user><-p pass><-c cmd>[-l localDir][-d remoteDir][-m mode][-t type][-as400][-pc postCommand]");
		System.out.println("Command:");
		System.out.println("\tmput  : multiple put");
		System.out.println("\trput  : recursive put (creates directories)");
		System.out.println("\trdel  : recursive del (removes directories)");
		System.out.println("\tput   : sends one file <-f file>");
		System.out.println("\tget   : gets one file <-f file>");
		System.out.println("\tmget  : multiple get");
		System.out.println("\trget  : recursive get (creates directories)");
		System.out.println("\tdel   : deletes one file <-f file>");
		System.out.println("\tlist  : lists remote files");
		System.out.println("\trlist : recursively lists remote files");
		System.out.println("\texec  : executes script <-f file> (-X for syntax)");
		System.out.println("\tftp command (pwd cd ls mkdir rmdir)");
		
		exit = true;
	}

	public static void main(String[] args) throws Exception {
		Ftp ftp = new Ftp();
		ftp.getOpts(args);
		if (ftp.exit) return;
		
		if (ftp.cmd != null) {
			// The -c string is split on ';', and each command is echoed to stderr before it runs.
			// "-c pwd;ls;quit" runs pwd and ls and then stops at quit.
			if (!"exec".equals(ftp.cmd)) {
				StringTokenizer st = new StringTokenizer(ftp.cmd, ";");
				while (st.hasMoreTokens()) {
					String s = st.nextToken().trim();
					System.err.println(s);
					if (s.equalsIgnoreCase("quit")
							|| s.equalsIgnoreCase("exit")
							|| s.equalsIgnoreCase("bye")) {
						break;
					}
					ftp.process(s);
				}
			}
			else 
				ftp.script(ftp.file);
		} else { //////commandLine
			// At start, a connection is made only when host, user and password were all given.
			// Otherwise the user, pass, host and open commands supply them at the prompt.
			if (ftp.host!=null && ftp.user!=null && ftp.pass!=null) {
				ftp.connect();
				System.out.println("User "+ftp.user+" logged on "+ftp.host);
			}
			// Enables inline arguments and keeps failures from ending the session.
			ftp.commandLine = true;
			BufferedReader stdin = new BufferedReader(new InputStreamReader(
					System.in));
			String line = null;
			System.out.print(ftp.prompt);
			while ((line = stdin.readLine()) != null) {
				// The words that end the session are matched ignoring case, and here they include
				// "q".
				if (line.equalsIgnoreCase("quit") || line.equalsIgnoreCase("exit") || line.equalsIgnoreCase("bye") || line.equalsIgnoreCase("q"))
					break;
				ftp.process(line);
				System.out.print(ftp.prompt);
			}
		}

		// Closes the session still open, whichever mode ran.
		if (ftp.connected) {
			ftp.ftpClient.quit();
		}
	}
	
	/**
	 * Inline arguments for rput, mput, rget, mget, del, rdel and rmdir are taken only in interactive
	 * mode. With -c, or when the argument is left out, those commands use the -l, -d and -f
	 * options instead.
	 */
	public void process(String cmd) throws Exception {
		try {
			// The start time used by the per-command totals printed below.
			long t = System.currentTimeMillis();
			// rput localDir
			if ("rput".equals(cmd) || (cmd.startsWith("rput ") && commandLine)) {
				// Everything after "rput " is the directory, spaces included: "rput my dir" sets
				// localDir to "my dir".
				if (commandLine && cmd.length() > 5) localDir = cmd.substring(5);
				
				if (!connected)
					connect();

				// remoteDir is entered, or created and then entered if the chdir fails. It is then
				// cleared, so a second rput in the same run uploads into the server's current
				// directory.
				if (remoteDir != null) {
					try {
						ftpClient.chdir(remoteDir);
						if (verbose) {
							String here = ftpClient.pwd();
							System.out.println("Change dir to '" + here + "'");
						}
					} catch (FTPException e) {
						ftpClient.mkdir(remoteDir);
						if (verbose)
							System.out.println("Directory '" + remoteDir + "' created.");
						ftpClient.chdir(remoteDir);
						if (verbose) {
							String here = ftpClient.pwd();
							System.out.println("Change dir to '" + here + "'");
						}
					}
					remoteDir = null;
				}
		
				if (localDir == null)
					localDir = System.getProperty("user.dir");
				File dir = new File(localDir);
		
				multiplePut(dir,true);
				// nb is cumulative, so the count also includes files handled by earlier commands.
				System.out.println(nb + " files transfered in "+ (System.currentTimeMillis() - t) + " ms.");
				// The prompt shows the server's current directory after each command that may
				// change it.
				prompt = "Ftp:" + ftpClient.pwd() + ">";
				
			// mput localDir
			} else if ("mput".equals(cmd) || (cmd.startsWith("mput ") && commandLine)) {
					// Same steps as rput, but only the regular files directly inside localDir are
					// sent.
					if (commandLine && cmd.length() > 5) localDir = cmd.substring(5); 
			
					if (!connected)
						connect();
			
					if (remoteDir != null) {
						try {
							ftpClient.chdir(remoteDir);
							if (verbose) {
								String here = ftpClient.pwd();
								System.out.println("Change dir to '" + here + "'");
							}
						} catch (FTPException e) {
							ftpClient.mkdir(remoteDir);
							if (verbose) 
								System.out.println("Directory '" + remoteDir + "' created.");
							ftpClient.chdir(remoteDir);
							if (verbose) {
								String here = ftpClient.pwd();
								System.out.println("Change dir to '" + here + "'");
							}
						}
						remoteDir = null;
					}
			
					if (localDir == null)
						localDir = System.getProperty("user.dir");
					File dir = new File(localDir);
			
					multiplePut(dir,false);
					System.out.println(nb + " files transfered in "+ (System.currentTimeMillis() - t) + " ms.");
					prompt = "Ftp:" + ftpClient.pwd() + ">";
		
			// put localFile
			} else if (("put".equals(cmd) && (file != null || liste.size() != 0)) || cmd.startsWith("put ")) {
				if (cmd.startsWith("put ")) 
					file = cmd.substring(4);
				
				if (!connected)
					connect();

				if (remoteDir != null) {
					try {
						ftpClient.chdir(remoteDir);
						if (verbose) {
							String here = ftpClient.pwd();
							System.out.println("Change dir to '" + here + "'");
						}
					} catch (FTPException e) {
						ftpClient.mkdir(remoteDir);
						if (verbose) {
							System.out.println("Directory '" + remoteDir + "' created.");
						}
						ftpClient.chdir(remoteDir);
						if (verbose) {
							String here = ftpClient.pwd();
							System.out.println("Change dir to '" + here + "'");
						}
					}
					remoteDir = null;
				}
				
				if (liste.size() != 0) {
					for (int i = 0; i < liste.size(); i++) {
						File f = new File((String)liste.get(i));
						long t0 = System.currentTimeMillis();
						// These direct uploads run no post command, unlike put(File) and
						// multiplePut.
						ftpClient.put(f.getAbsolutePath(), f.getName());
						System.out.println("File '" + f.getName()
								+ "' uploaded in "
								+ (System.currentTimeMillis() - t0) + " ms.");
					}
				} else {
					File f = new File(file);
					long t0 = System.currentTimeMillis();
					ftpClient.put(f.getAbsolutePath(), f.getName());
					System.out.println("File '" + f.getName()+ "' uploaded in " + (System.currentTimeMillis() - t0) + " ms.");
					prompt = "Ftp:" + ftpClient.pwd() + ">";
				}
			
			// rget remoteDir, mget remoteDir (its files only)
			} else if ((("rget".equals(cmd) || "mget".equals(cmd)) && remoteDir != null)
					|| ((cmd.startsWith("rget ") || cmd.startsWith("mget ")) && commandLine)) {
				// The inline name becomes remoteDir for this command only; it is cleared below.
				if (commandLine && cmd.length() > 5) remoteDir = cmd.substring(5);
				if (!connected)
					connect();
		
				if (localDir == null)
					localDir = System.getProperty("user.dir");
		
				// The recursive flag comes from the command name. Files land in
				// localDir/remoteDir, so with localDir /tmp, "rget in" fills /tmp/in.
				recursiveGet(localDir, remoteDir,cmd.startsWith("rget"));
		
				remoteDir = null;
				System.out.println(nb + " files downloaded in "+ (System.currentTimeMillis() - t) + " ms.");
				prompt = "Ftp:" + ftpClient.pwd() + ">";
		
			// get localFile
			} else if (("get".equals(cmd) && (file != null || liste.size() != 0)) || cmd.startsWith("get ")) {
				if (cmd.startsWith("get ")) 
					file = cmd.substring(4);
				if (!connected)
					connect();
		
				// Unlike put, get never creates remoteDir. A failed chdir surfaces as an FTP
				// error.
				if (remoteDir != null) {
					ftpClient.chdir(remoteDir);
					if (verbose) {
						String here = ftpClient.pwd();
						System.out.println("Change dir to '" + here + "'");
					}
					remoteDir = null;
				}
				
				if (liste.size() != 0) {
					for (int i = 0; i < liste.size(); i++) {
						File f = new File((String)liste.get(i));
						long t0 = System.currentTimeMillis();
						ftpClient.get(f.getAbsolutePath(), f.getName());
						System.out.println("File '" + f.getName()
								+ "' downloaded in "
								+ (System.currentTimeMillis() - t0) + " ms.");
					}
				} else {
					File f = new File(file);
					long t0 = System.currentTimeMillis();
					ftpClient.get(f.getAbsolutePath(), file);
					System.out.println("File '" + f.getName()+ "' downloaded in "+ (System.currentTimeMillis() - t0) + " ms.");
					prompt = "Ftp:" + ftpClient.pwd() + ">";
				}
			} else if ("list".equals(cmd)) {
				if (!connected)
					connect();
		
				if (remoteDir != null) {
					ftpClient.chdir(remoteDir);
					if (verbose) {
						String here = ftpClient.pwd();
						System.out.println("Change dir to '" + here + "'");
					}
					remoteDir = null;
				}
				// Names only. An entry whose size is -1 is shown as a directory, the same marker
				// that recursiveDelete and recursiveGet use.
				String list[] = ftpClient.dir(null, false);
				for (int i = 0; list != null && i < list.length; i++) {
				    if (list[i].equals(".") || list[i].equals("..")) continue;
					long size = ftpClient.size(list[i]);
					System.out.print(list[i] + "\t\t");
					System.out.println((size==-1)?"<dir>":size+" bytes");
				}
		
				prompt = "Ftp:" + ftpClient.pwd() + ">";
			} else if ("rlist".equals(cmd) && remoteDir != null) {
				if (!connected)
					connect();
		
				recursiveList(remoteDir);
		
				prompt = "Ftp:" + ftpClient.pwd() + ">";
			} else if ("del".equals(cmd) && file != null || (cmd.startsWith("del ") && commandLine)) {
				// At the prompt the inline name replaces file: "del a.txt" deletes a.txt.
				if (commandLine && cmd.length() > 4) file = cmd.substring(4);
				if (!connected)
					connect();
		
				if (remoteDir != null) {
					ftpClient.chdir(remoteDir);
					if (verbose) {
						String here = ftpClient.pwd();
						System.out.println("Change dir to '" + here + "'");
					}
					remoteDir = null;
				}
		
				if (!as400) 
					ftpClient.delete(file);
				else
					ftpClient.deleteAS400(file);
				System.out.println(file + " deleted");
				prompt = "Ftp:" + ftpClient.pwd() + ">";
		
			} else if ("rdel".equals(cmd) && remoteDir != null || (cmd.startsWith("rdel ") && commandLine)) {
				if (commandLine && cmd.length() > 5) remoteDir = cmd.substring(5);
				if (!connected)
					connect();
		
				recursiveDelete(remoteDir,true);
		
				remoteDir = null;
				System.out.println(nb + " file deleted in "+ (System.currentTimeMillis() - t) + " ms.");
				prompt = "Ftp:" + ftpClient.pwd() + ">";
			} else if ("pwd".equals(cmd)) {
				if (!connected)
					connect();
		
				System.out.println("Remote directory is " + ftpClient.pwd());
			} else if (cmd.startsWith("cd ")) {
				if (!connected)
					connect();
		
				// Everything after "cd " is the path, so trailing spaces are kept.
				ftpClient.chdir(cmd.substring(3));
				prompt = "Ftp:" + ftpClient.pwd() + ">";
			} else if (cmd.startsWith("rename ")) {
				if (!connected)
					connect();
		
				// The rest of the line is split by StringParser into the old name and the new
				// name.
				StringParser sp = new StringParser(cmd.substring(7));
				String from = sp.nextToken();
				String to = sp.nextToken();
				ftpClient.rename(from, to);
				prompt = "Ftp:" + ftpClient.pwd() + ">";
			} else if (cmd.startsWith("size ")) {
				if (!connected)
					connect();
		
				// Prints the server's size for the file, or -1 for what the other branches treat
				// as a directory.
				System.out.println("SIZE=" + ftpClient.size(cmd.substring(5)));
				prompt = "Ftp:" + ftpClient.pwd() + ">";
			} else if (cmd.startsWith("date ")) {
				if (!connected)
					connect();
		
				System.out.println("DATE=" + ftpClient.modtime(cmd.substring(5)));
				prompt = "Ftp:" + ftpClient.pwd() + ">";
			} else if (cmd.startsWith("mkdir ")) {
				if (!connected)
					connect();
		
				ftpClient.mkdir(cmd.substring(6));
				System.out.println("Remote directory " + cmd.substring(6)+ " created");
				prompt = "Ftp:" + ftpClient.pwd() + ">";
			} else if ("rmdir".equals(cmd) && file != null || (cmd.startsWith("rmdir ") && commandLine)) {
				if (commandLine && cmd.length() > 6) file = cmd.substring(6);
				if (!connected)
					connect();
		
				if (remoteDir != null) {
					ftpClient.chdir(remoteDir);
					if (verbose) {
						String here = ftpClient.pwd();
						System.out.println("Change dir to '" + here + "'");
					}
					remoteDir = null;
				}
				ftpClient.rmdir(file);
				System.out.println("Remote directory "+file+" removed");
				prompt = "Ftp:" + ftpClient.pwd() + ">";
			} else if ("ls".equals(cmd) || "ll".equals(cmd) || "dir".equals(cmd)) {
				if (!connected)
					connect();
				
				// "ls" asks for names only, while "ll" and "dir" ask for the detailed listing.
				String list[] = ftpClient.dir(null, !"ls".equals(cmd));
				for (int i = 0; list != null && i < list.length; i++) {
					System.out.println(list[i]);
				}
				System.out.println(list.length+" files on server");
				prompt = "Ftp:" + ftpClient.pwd() + ">";
			} else if (cmd.startsWith("user ")) {
				// user, pass and host are only stored. They take effect at the next connect, for
				// example "open".
				user = cmd.substring(5);
			} else if (cmd.startsWith("pass ")) {
				pass = cmd.substring(5);
			} else if (cmd.startsWith("host ")) {
				host = cmd.substring(5);
			} else if ("open".equals(cmd)) {
				// Reconnects even when already connected, because connect() quits the previous
				// client first.
				connect();
				prompt = "Ftp:" + ftpClient.pwd() + ">";
			} else if ("-help".equals(cmd) || "-?".equals(cmd)) {
				syntax();
			} else {
				System.out.println(cmd + ": command not supported");
			}

		} catch (FTPException ftpEx) {
			// An FTP error is reported and swallowed in every mode, so with -c the next command
			// still runs.
			System.err.println("FTP error: " + ftpEx.getMessage());
			if (verbose)
				ftpEx.printStackTrace();
		} catch (IOException ioEx) {
			// At the prompt a command that fails ends only itself; with -c it ends the run.
			if (!commandLine)
				throw ioEx;
			System.err.println("Error: " + ioEx.getMessage());
		}
	}

	/**
	 * Builds a new client on every call, after quitting the one still connected. Connected becomes
	 * true only after login and setup succeed, so a failure (whose client is quit) leaves the next
	 * command to reconnect.
	 */
	public void connect() throws IOException {
	    
        try {
            if (connected) {
                connected = false;
                try {
                    ftpClient.quit();
                } catch (IOException e) {
                    // the server has closed it already
                }
            }
            // Only a client built by this call is quit below when it fails.
            ftpClient = null;
            // The client is given a PrintWriter on System.out with autoflush on, together with the
            // timeout and debug settings.
            ftpClient = new FTPClient(host, port, new PrintWriter(System.out,true), timeout, debug);
            if (verbose) {
                System.out.println("Connected on " + user+"@"+host+":"+port);
                ftpClient.setVerbose(verbose);
            }
    
            ftpClient.login(user, pass);
            // Connect mode and transfer type are set after login, on every new client.
            if ("ACTIVE".equalsIgnoreCase(mode)) 
                ftpClient.setConnectMode(FTPConnectMode.ACTIVE);
            else 
                ftpClient.setConnectMode(FTPConnectMode.PASV);
    
            if ("ascii".equalsIgnoreCase(type)) 
                ftpClient.setType(FTPTransferType.ASCII);
            else 
                ftpClient.setType(FTPTransferType.BINARY);
    
            // Only the interactive mode enters remoteDir here. With -c, the process() branches
            // handle remoteDir themselves, and the put branches also create it.
            if (cmd == null && remoteDir != null) {
                ftpClient.chdir(remoteDir);
                if (verbose) {
                    String here = ftpClient.pwd();
                    System.out.println("Change dir to '" + here + "'");
                }
                prompt = "Ftp:" + ftpClient.pwd() + ">";
                remoteDir = null;
            }
    
            ftpClient.debugResponses(debug);
            // Set last, so any earlier failure leaves connected false.
            connected = true;
        } catch (FTPException e) {
            if (ftpClient != null)
                ftpClient.quit();
            throw new IOException(e.getMessage());
        }
    }

	/**
	 * Clearing the gateway fields stops later uploads from resolving $gw or deleting local files
	 * because of an earlier gateway.
	 */
	public void disconnect() throws Exception {
	    if (connected) {
	        ftpClient.quit();
	        connected = false;
	    }
	    gwDiscard = false;
	    gwRemoteDir = null;
	    gwLocalDir = null;
	}
	
	/**
	 * listFiles returns null when dir is not a readable directory, and then nothing is sent and no
	 * error is raised. Each file goes to the server's current directory, runs its post commands
	 * and adds one to nb.
	 */
	private void multiplePut(File dir, boolean recursive) throws IOException, FTPException {
		File[] list = dir.listFiles();
		if (list != null)
			Arrays.sort(list,this);
		for (int i = 0; list != null && i < list.length; i++) {
		    if (list[i].getName().equals(".") || list[i].getName().equals("..")) continue;
			if (list[i].isFile()) {
				File f = new File(dir, list[i].getName());
				ftpClient.put(f.getAbsolutePath(), list[i].getName());
				processPostCommand(f);
				nb++;
				if (verbose)
					System.out.println("File '" + f.getName() + "' sent.");
			} else if (list[i].isDirectory() && recursive) {
				try {
					// The subdirectory is entered if it exists on the server; a failed chdir is
					// taken to mean it is missing, so it is created and then entered.
					ftpClient.chdir(list[i].getName());
					if (verbose) {
						String here = ftpClient.pwd();
						System.out.println("Change dir to '" + here + "'");
					}
					
				} catch (FTPException e) {
					ftpClient.mkdir(list[i].getName());
					if (verbose)
						System.out.println("Directory '" + list[i].getName() + "' created.");
					ftpClient.chdir(list[i].getName());
					if (verbose) {
						String here = ftpClient.pwd();
						System.out.println("Change dir to '" + here + "'");
					}
				}

				multiplePut(list[i],recursive);
				// Stepping back after each subdirectory keeps the next sibling in the right remote
				// parent.
				ftpClient.chdir("..");
				if (verbose) {
					String here = ftpClient.pwd();
					System.out.println("Back to dir '" + here + "'");
				}
			} 
		}
	}

	/**
	 * Runs each comma-separated post command, in order, after one file has been sent. In rename
	 * and delete, every "%f" becomes the full file name. In empty and noempty it becomes the name
	 * without its last extension: for "data.csv", "empty %f.ok" creates "data.ok". Commands
	 * matching no prefix are sent to the server as SITE commands. The first one that fails throws,
	 * so the transfer fails and the commands after it are not run.
	 */
	void processPostCommand(File f) throws IOException {
		try {
			if (postCommand != null && postCommand.length() != 0) {
	
				// Commands are split on commas, so a single command cannot contain a comma.
				StringTokenizer pc = new StringTokenizer(postCommand, ",");
				while (pc.hasMoreTokens()) {
					String cmd = pc.nextToken();
					if (cmd.startsWith("rename ")) {
						StringTokenizer st = new StringTokenizer(cmd.substring(7));
						String from;
						int pos;
						// Each "%f" is replaced until none remains. With a.txt, "rename %f
						// done/%f" renames a.txt to done/a.txt.
						for (from = st.nextToken(); (pos = from.indexOf("%f")) >= 0; from = from.substring(0, pos)+ f.getName()+ from.substring(pos + 2));
						String to;
						for (to = st.nextToken(); (pos = to.indexOf("%f")) >= 0; to = to.substring(0, pos)+ f.getName()+ to.substring(pos + 2));
						ftpClient.rename(from, to);
					} else if (cmd.startsWith("delete ")) {
						StringTokenizer st = new StringTokenizer(cmd.substring(7));
						// A delete may name several files, separated by spaces, and each one is
						// removed in turn.
						while (st.hasMoreTokens()) {
							String todel;
							int pos;
							for (todel = st.nextToken(); (pos = todel.indexOf("%f")) >= 0; todel = todel.substring(0, pos)+ f.getName() + todel.substring(pos + 2));
							ftpClient.delete(todel);
						}
					} else if (cmd.equals("ldelete")) {
						// Deletes the local source file; the boolean result of File.delete is
						// ignored.
						f.delete();
					} else if (cmd.startsWith("empty ")) {
						StringTokenizer st = new StringTokenizer(cmd.substring(6));
						String fichierVide = f.getName();
						int dot = fichierVide.lastIndexOf('.');
						if (dot != -1)
							fichierVide = fichierVide.substring(0, dot);
		
						String emptyFile;
						int pos;
						for (emptyFile = st.nextToken(); (pos = emptyFile.indexOf("%f")) >= 0; emptyFile = emptyFile.substring(0, pos)+ fichierVide+ emptyFile.substring(pos + 2));
						// Uploads a zero-byte file under the computed name.
						byte[] vide = new byte[0];
						ftpClient.put(vide, emptyFile);
					} else if (cmd.startsWith("noempty ")) {
						StringTokenizer st = new StringTokenizer(cmd.substring(8));
						String fichierPasVide = f.getName();
						int dot = fichierPasVide.lastIndexOf('.');
						if (dot != -1)
							fichierPasVide = fichierPasVide.substring(0, dot);
		
						String noEmptyFile;
						int pos;
						for (noEmptyFile = st.nextToken(); (pos = noEmptyFile.indexOf("%f")) >= 0; noEmptyFile = noEmptyFile.substring(0, pos)+ fichierPasVide+ noEmptyFile.substring(pos + 2));
						// The content is the single token after the name, so it cannot hold
						// spaces. It is encoded with the platform's default charset.
						String content = st.nextToken();
						byte[] pasvide = content.getBytes();
						ftpClient.put(pasvide, noEmptyFile);
					} else if (cmd.startsWith("class ")) {
						StringTokenizer st = new StringTokenizer(cmd.substring(6));
						String className = st.nextToken();
						// The class is loaded by name, built with its no-argument constructor, and
						// must implement GatewayWriteComplete.
						GatewayWriteComplete wc = (GatewayWriteComplete)Class.forName(className).newInstance();
						
						ArrayList l = new ArrayList(); 
						while (st.hasMoreTokens()) {
							String x = st.nextToken();
							int pos;
							// Only name=value tokens become String-typed ConfigProperty entries;
							// other tokens are dropped.
							if ((pos = x.indexOf('=')) != -1) { 
								String name = x.substring(0,pos).trim();
								String value = StringUtility.escape(x.substring(pos+1)).trim();
								ConfigProperty cp = new ConfigProperty();
								cp.setConfigPropertyName(name);
								cp.setConfigPropertyValue(value);
								cp.setConfigPropertyType("java.lang.String");
								l.add(cp);
							}	
						}						
						if (l.size()>0) {
							ConfigProperty[] cp = (ConfigProperty[])l.toArray(new ConfigProperty[l.size()]);
							ConfigProperty.configure(wc, cp);							
						}						
						// The handler receives the live client and the uploaded file's bare name.
						wc.writeCompleted(ftpClient,f.getName());
						
					} else
						ftpClient.site(cmd);
				}
			}
			// With a discarding gateway, the local file is deleted after every sent file, whether
			// or not post commands are set.
			if (gwDiscard)
			    f.delete();
		} catch (Exception e) {
			// Each failure, whatever its type, becomes an IOException with the original attached.
			throw new IOException(e.getMessage(), e);
		}
	}

	private void recursiveDelete(String dir, boolean recursive) throws FTPException, IOException {
		ftpClient.chdir(dir);
		// The absolute path is read right after entering, so the rmdir at the end can name it from
		// the parent.
		String here = ftpClient.pwd();
		if (verbose)
			System.out.println("Change dir to '" + here + "'");
		String[] list = ftpClient.dir(null, false);
		for (int i = 0; list != null && i < list.length; i++) {
		    if (list[i].equals(".") || list[i].equals("..")) continue;
			// A size of at least zero marks a file; -1 marks a directory, which is only descended
			// when recursive. Other negative sizes are neither deleted nor descended.
			long size = ftpClient.size(list[i]);
			if (verbose)
				System.out.println("File '" + list[i] + "' : size=" + size);
			if (size >= 0) {
				if (!as400) 
					ftpClient.delete(list[i]);
				else
					ftpClient.deleteAS400(list[i]);
				nb++;
				if (verbose)
					System.out.println("File '" + list[i] + "' deleted.");
			} else if (size == -1 && recursive) {
				// Recursion ends back in this directory, so the remaining names in list resolve
				// against it.
				recursiveDelete(list[i],recursive);
				if (verbose) {
					String s = ftpClient.pwd();
					System.out.println("Back to dir '" + s + "'");
				}
			}
		}
		// Removes the directory just emptied, using the absolute path read before listing. For
		// mdel, subdirectories are left in place, so this throws FTPException whenever any remain.
		// It is left first: servers may refuse to remove the working directory.
		ftpClient.chdir("..");
		ftpClient.rmdir(here);
	}

	private void recursiveGet(String local, String dir, boolean recursive) throws FTPException, IOException {
		ftpClient.chdir(dir);
	
		File baseDir = new File(local);
		// The local mirror is local/dir. For example, local /tmp and dir "in" give /tmp/in, and
		// its subdirectory "sub" then recurses with local /tmp/in, giving /tmp/in/sub.
		File d = new File(baseDir,dir);
		d.mkdirs();
		
		String here = ftpClient.pwd();
		if (verbose)
			System.out.println("Change dir to '" + here + "'");
		String[] list = ftpClient.dir(null, false);
		for (int i = 0; list != null && i < list.length; i++) {
		    if (list[i].equals(".") || list[i].equals("..")) continue;
		    // Entries whose canonical local path would fall outside d, such as a name containing
		    // "..", are skipped.
		    if (!isInside(d, new File(d, list[i]))) {
		        if (verbose)
		            System.out.println("File '" + list[i] + "' skipped.");
		        continue;
		    }
			long size = ftpClient.size(list[i]);
			if (verbose)
				System.out.println("File '" + list[i] + "' : size=" + size);
			if (size >= 0) {
				File f = new File(d, list[i]);
				ftpClient.get(f.getAbsolutePath(), list[i]);
				nb++;
				if (verbose)
					System.out.println("File '" + list[i] + "' downloaded.");
			} else if (size == -1 && recursive) {
				// The recursion passes the mirror directory it just made, and the chdir("..") that
				// follows brings the server back to this level.
				recursiveGet(d.getAbsolutePath(), list[i],recursive);
				ftpClient.chdir("..");
				if (verbose) {
					String s = ftpClient.pwd();
					System.out.println("Back to dir '" + s + "'");
				}
			}
		}
	}

	/**
	 * Compares canonical paths with a trailing separator added to base, so that base /tmp/in
	 * accepts /tmp/in/a but rejects /tmp/inside.
	 */
	private static boolean isInside(File base, File f) throws IOException {
		String b = base.getCanonicalPath();
		if (!b.endsWith(File.separator))
			b = b + File.separator;
		return f.getCanonicalPath().startsWith(b);
	}

	/**
	 * Prints each name with its size or <dir>, and descends into every entry of size -1, stepping
	 * back with ".." afterwards. The server stays inside dir after the top-level call.
	 */
	private void recursiveList(String dir) throws Exception {
		ftpClient.chdir(dir);
		String here = ftpClient.pwd();
		System.out.println("Change dir to '" + here + "'");
		String list[] = ftpClient.dir(null, false);
		for (int i = 0; list != null && i < list.length; i++) {
		    if (list[i].equals(".") || list[i].equals("..")) continue;
			long size = ftpClient.size(list[i]);
			System.out.print(list[i] + "\t\t");
			System.out.println((size==-1)?"<dir>":size+" bytes");
			
			if (size == -1)  {
				recursiveList(list[i]);
				ftpClient.chdir("..");
			}
				
		}
	}

    /**
     * Files compare by name ignoring case, and any other objects by their toString, also ignoring
     * case.
     */
    @Override
    public int compare(Object o1, Object o2) {
        if (o1 instanceof File && o2 instanceof File) 
            return ((File)o1).getName().compareToIgnoreCase(((File)o2).getName());
        else
            return o1.toString().compareToIgnoreCase(o2.toString());
    }
}
