/*
 * A command-line SMB client built on jcifs: main reads flag/value pairs into one shared instance
 * and connects. It then either runs the single operation given by -o or reads operations line by
 * line from standard input. Every operation resolves names against smbClient, the current remote
 * directory, which connect sets and cd moves, and takes its arguments from the file and file2
 * fields. invoke prints results and reports failures on stderr, while process returns result lines
 * in a list and lets exceptions reach its caller. Only get connects on its own, so connect must
 * run before any other operation.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import zenvizo.util.StringFormatter;

/**
* Application to copy files with SMB protocol
* uses jcifs
*/
public class Smb {

  /**
   * Current remote directory; each new SmbFile(smbClient, name) resolves name relative to it. Null
   * until connect runs.
   */
  SmbFile smbClient;
  String host = "localhost";
  String domain = null;
  String user = null;
  String pass = null;
  String service = null;
  boolean verbose;
  /**
   * Set only by connect; get checks it to connect lazily. Calling connect again rebuilds smbClient
   * at the share root, which undoes any earlier cd.
   */
  boolean connected;
  /**
   * Arguments for the next operation, set from -f/-f2 or from interactive tokens. mkdir and cd
   * append "/" to file in place, so later commands see the changed value.
   */
  String file = null;
  String file2 = null;
  /**
   * Modification-time format for listings: time first, then day/month/year.
   */
  SimpleDateFormat sdf =new SimpleDateFormat("HH:mm:ss-dd/MM/yyyy");
  
  /**
  * set Host
  */
  public void setHost(String h) {
    host = h;
  }
  
  /**
  * set Service
  */
  public void setService(String s) {
    service = s;
  }
  
  /**
  * set Domain
  */
  public void setDomain(String d) {
    domain = d;
  } 
  
  /**
  * set User
  */
  public void setUser(String u) {
    user = u;
  }
  
  /**
  * set password
  */
  public void setPassword(String p) {
    pass = p;
  }  
    
  /**
  * create smb client
  */
  public void connect() throws IOException{
    String url = "smb://"+host+"/"+service+"/"; 
    if(user!=null) {
      // Only user decides whether credentials are sent; domain and pass are passed as they are,
      // null included.
      NtlmPasswordAuthentication ntlm = new NtlmPasswordAuthentication(domain,user,pass);
      smbClient = new SmbFile(url,ntlm);
      if(verbose) {
        System.err.println("Open URL ["+url+"] with PA ("+domain+","+user+",****)");
      }
    } else {
      smbClient = new SmbFile(url);
      if(verbose) {
        System.err.println("Open URL ["+url+"] without PA");
      }
    }
    connected = true;
  }
  
  /**
  * copy file from SMB to local file
  */
  public void get(String file,File dir) throws IOException {
    if(!connected) {
      connect();
    }
    SmbFile f = new SmbFile(smbClient,file);
    // The remote stream opens before the try, so a failure creating the local file still reaches
    // finally and closes it.
    SmbFileInputStream in = new SmbFileInputStream(f);
    FileOutputStream out = null;
    try {
    // The local copy takes the remote base name, so "sub/a.txt" is written as dir/a.txt;
    // FileOutputStream replaces an existing file of that name.
    File f2 = new File(dir,f.getName());
    out = new FileOutputStream(f2);
    long t1,t0 = System.currentTimeMillis();
    byte[] b = new byte[8192];
    int n;
    long tot=0;
    // Copies in 8192-byte chunks, printing one '#' per chunk when verbose.
    while((n=in.read(b))>0) {
      out.write(b,0,n);
      tot+=n;
      if(verbose) {
        System.out.print('#');
      }
    }
    if(verbose) {
      long t = System.currentTimeMillis()-t0;
      System.out.println();
      // The rate divides kilobytes by whole seconds, with a floor of 1: 5,000,000 bytes in 2,500
      // ms gives t/1000 = 2 and 5000/2 = 2500 Kbytes/sec. Any transfer under a second divides by
      // 1.
      System.out.println(tot+" bytes transfered in "+ t/1000 +" seconds at "+(tot/1000)/Math.max(1,t/1000) +"Kbytes/sec");
    }
    } finally {
    in.close();
    if(out!=null) out.close();
    }
  }
  
  /**
  * copy file from local file to SMB
  */
  public void put(File file) throws IOException {
    FileInputStream in = new FileInputStream(file);
    SmbFileOutputStream out = null;
    try {
    // Stores the file under its local name in the current remote directory. put never checks
    // connected, so smbClient must already be set.
    SmbFile f = new SmbFile(smbClient,file.getName());
    out = new SmbFileOutputStream(f);
    long t0 = System.currentTimeMillis();
    byte[] b = new byte[8192];
    int n;
    long tot=0;
    while((n=in.read(b))>0) {
      out.write(b,0,n);
      tot+=n;
      if(verbose) {
        System.out.print('#');
      }
    }
    if(verbose) {
      long t = System.currentTimeMillis()-t0;
      System.out.println();
      System.out.println(tot+" bytes transfered in "+ t/1000 +" seconds at "+(tot/1000)/Math.max(1,t/1000) +"Kbytes/sec");
    }      
    } finally {
    in.close();
    if(out!=null) out.close();
    }
  }
  
  /**
  * console call
  */
  public static void main(String[] args) throws Exception {
  
    // parse arguments
    String cmd=null;
    Smb smb = new Smb();
    for(int i=0;i<args.length;i++) {
      // Each value flag needs a following argument. A flag in last position, or any unknown
      // argument, prints usage and returns before connecting.
      if("-h".equals(args[i])&& i<args.length-1) {
        smb.host = args[++i];
      } else if("-d".equals(args[i])&& i<args.length-1) {
        smb.domain = args[++i];
      } else if("-s".equals(args[i])&& i<args.length-1) {
        smb.service = args[++i];
      } else if("-u".equals(args[i])&& i<args.length-1) {
        smb.user = args[++i];
      } else if("-p".equals(args[i])&& i<args.length-1) {
        smb.pass = args[++i];
      } else if("-o".equals(args[i])&& i<args.length-1) {
        cmd = args[++i];
      } else if("-f".equals(args[i])&& i<args.length-1) {
        smb.file = args[++i];
      } else if("-f2".equals(args[i])&& i<args.length-1) {
        smb.file2 = args[++i];
      } else if("-v".equals(args[i])) {
        smb.verbose = true;
      } else {
        usage();
        return;
      }
    }
    // Connects once here, before either the single operation or the first prompt.
    smb.connect();
    
    // With -o, one operation runs with the -f/-f2 values and the program ends.
    if(cmd!=null) {
      smb.invoke(cmd);
    } else {
      // interactive
      BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
      String line = null;
      System.out.print("Smb> ");
      while( (line=stdin.readLine())!=null ) {
        // quit or q, in any case, ends the session, and so does end of input.
        if(line.equalsIgnoreCase("quit")||line.equalsIgnoreCase("q")) {
          break;
        }
        // Splits on whitespace into the command, then an optional file and file2. Values from an
        // earlier line stay in place when fewer tokens are given; a blank line runs nothing.
        StringTokenizer sp = new StringTokenizer(line);
        cmd=sp.hasMoreTokens() ? sp.nextToken() : "";
        if(sp.hasMoreTokens()) { smb.file=sp.nextToken(); }
        if(sp.hasMoreTokens()) { smb.file2=sp.nextToken(); }
        smb.invoke(cmd);
        System.out.print("Smb> ");
      }
    }
  }
  
  /**
   * Runs one command by name. An unknown or empty name does nothing. Every exception is caught and
   * printed, so the interactive loop keeps going, even for mkdir or cd with no file set.
   */
  public void invoke(String cmd) throws Exception {
    try {
    if("dir".equals(cmd)||"list".equals(cmd)||"ls".equals(cmd)) {
      SmbFile[] list = smbClient.listFiles();
      // The widest name sets the padding of the name column: a longest name of 12 characters gives
      // "%-13s", so the size columns line up.
      int max=0;
      for(int i=0;i<list.length;i++) {
        if(list[i].getName().length()>max) {
          max = list[i].getName().length();
        }
      }
      for(int i=0;i<list.length;i++) {
        System.out.print(sdf.format(new Date(list[i].lastModified()))+" ");
        if(list[i].isDirectory()) {
          // Directories show in angle brackets, with no size.
          System.out.print('<'+list[i].getName()+'>');
        } else {
          System.out.print(StringFormatter.printf(list[i].getName(), "%-"+(max+1)+"s"));
          System.out.print(" "+StringFormatter.printf(list[i].length(), "%7d")+" bytes");
        }
        System.out.println();
      }
    } else 
    if("get".equals(cmd)) {
      get(file,new File("."));
    } else     
    if("put".equals(cmd)) {
      put( new File(file));
    } else     
    if("mkdir".equals(cmd)) {
      // The trailing "/" makes jcifs treat the path as a directory; it is stored back into file.
      if(!file.endsWith("/"))  file+="/";
      SmbFile f = new SmbFile(smbClient,file);
      f.mkdir();
    } else     
    if("delete".equals(cmd)) {
      SmbFile f = new SmbFile(smbClient,file);
      f.delete();
    } else     
    if("rename".equals(cmd)) {
      SmbFile f = new SmbFile(smbClient,file);
      SmbFile f2 = new SmbFile(smbClient,file2);
      f.renameTo(f2);
    } else     
    if("copy".equals(cmd)) {
      SmbFile f = new SmbFile(smbClient,file);
      SmbFile f2 = new SmbFile(smbClient,file2);
      f.copyTo(f2);
    } else  
    if("cd".equals(cmd)) {
      // smbClient moves only when the target exists and is a directory; otherwise a message is
      // printed and the directory stays the same.
      if(!file.endsWith("/"))  file+="/";
      SmbFile f = new SmbFile(smbClient,file);
      if(f.exists()) {
        if(f.isDirectory()) {
          smbClient=f;
        } else {
          System.out.println(file+" is not a directory");
        }
      } else {
        System.out.println(file+": no such directory");
      }
    } else    
    if("pwd".equals(cmd)) {
      System.out.println(smbClient.getCanonicalPath());
    } else     
    if("help".equals(cmd)) {
      oper();
    }
    } catch(SmbException e) {
      System.err.println("Got SmbException code="+e.getNtStatus()+" : "+e.getMessage());
    } catch(Exception e) {
      System.err.println(e.toString());
    }
  }
  
  /**
  * process command - GUI mode
  */
  public ArrayList process(String cmd) throws Exception {
    // List-returning variant: ls gives bare names and dir gives formatted lines like invoke.
    // Unlike invoke, it handles neither cd nor list, adds no line for rename, and returns an empty
    // list for unknown names. Exceptions propagate to the caller.
    ArrayList l = new ArrayList();
    if("ls".equals(cmd)) {
      SmbFile[] list = smbClient.listFiles();
      // Only the ls branch guards against a null listing.
      if(list!=null) {
        for(int i=0;i<list.length;i++) {
          l.add(list[i].getName());
        }
      }
    } else 
    if("dir".equals(cmd)) {
      SmbFile[] list = smbClient.listFiles();
      int max=0;
      for(int i=0;i<list.length;i++) {
        if(list[i].getName().length()>max) {
          max = list[i].getName().length();
        }
      }
      for(int i=0;i<list.length;i++) {
        String s  = sdf.format(new Date(list[i].lastModified()))+" ";
        if(list[i].isDirectory()) {
          s = s+'<'+list[i].getName()+'>';
        } else {
          s = s+StringFormatter.printf(list[i].getName(), "%-"+(max+1)+"s");
          s = s+" "+StringFormatter.printf(list[i].length(), "%7d")+" bytes";
        }
        l.add(s);
      }
    } else
    if("get".equals(cmd)) {
      get(file,new File("."));
      l.add(file+" downloaded");
    } else     
    if("put".equals(cmd)) {
      put( new File(file));
      l.add(file+" uploaded");
    } else     
    if("mkdir".equals(cmd)) {
      if(!file.endsWith("/"))  file+="/";
      SmbFile f = new SmbFile(smbClient,file);
      f.mkdir();
      l.add("dir "+file+" created");
    } else
    if("delete".equals(cmd)) {
      SmbFile f = new SmbFile(smbClient,file);
      f.delete();
      l.add("file "+file+" deleted");
    } else      
    if("rename".equals(cmd)) {
      SmbFile f = new SmbFile(smbClient,file);
      SmbFile f2 = new SmbFile(smbClient,file2);
      f.renameTo(f2);
    } else     
    if("copy".equals(cmd)) {
      SmbFile f = new SmbFile(smbClient,file);
      SmbFile f2 = new SmbFile(smbClient,file2);
      f.copyTo(f2);
      l.add("file "+file+" copied in "+file2);
    } else     
    if("pwd".equals(cmd)) {
      l.add(smbClient.getCanonicalPath());
    }  
    return l;
  }
  
  /**
  * usage message
  */
  public static void usage() {
    // Also prints the operation list through oper.
    System.out.println("usage: Smb [options]<-o operation><-f file><-f2 file2>");
    System.out.println("Options: ");
    System.out.println("         -h <host> (default localhost)");
    System.out.println("         -d <domain>");
    System.out.println("         -s <service>");
    System.out.println("         -u <user>");
    System.out.println("         -p <pass>");
    System.out.println("         -v (verbose)");
    oper();
  }
  
  /**
  * print operation message
  */
  public static void oper() {
    System.out.println("operation: ");
    System.out.println("         dir | list | ls");      
    System.out.println("         pwd");    
    System.out.println("         cd <dir>");  
    System.out.println("         get < file>");
    System.out.println("         put < file>");
    System.out.println("         mkdir <dir>");
    System.out.println("         delete < file>");
    System.out.println("         rename < file> <file2>");
    System.out.println("         copy < file> <file2>");
  }
}
