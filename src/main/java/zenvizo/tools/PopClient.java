/*
 * Runs one POP3 session from the command line: it connects, logs in with USER and PASS, and then
 * offers a prompt, lists old messages, or sends a single command. All traffic goes through read
 * and write, and read throws on any -ERR reply, so a rejected login ends the run with an
 * IOException. When the debug flag is on, every line sent and received is echoed to standard
 * error, and data lines are then not printed again to standard output.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.mail.internet.MailDateFormat;

import zenvizo.util.DateUtil;
import zenvizo.util.StringParser;

/**
 * Minimal POP3 client. "-c -" gives an interactive prompt, "date" lists messages by age, and any
 * other command is sent once.
 * Usage: -h host -port n -u user -p password [-q] [-delete] [-c uidl|list|date|-|command]
 * [-p1 age for "date": 3d, 12h, 30m or 10s, a bare number in ms, 0 for no limit; default 3d]
 */
public class PopClient {
  
  /**
   * Turned off by -q; the date mode switches it off while it runs and then restores it.
   */
  static boolean debug=true;
 
  public static void main (String[] args) throws Exception {
    
    String host="localhost";
	String user="demo.user";
	String pass="PASSWORD_PLACEHOLDER";
	String cmd="uidl";
	String p1=null,p2=null;
	int port=110;
    boolean delete=false;
	// A value flag is taken only when a value follows it, and unknown arguments are skipped; -p
	// and -p1 are told apart by exact match.
	for (int i=0;i < args.length;i++) {
	  if ("-q".equals(args[i])) debug=false;
      else if ("-delete".equals(args[i])) delete=true;
	  else if ("-h".equals(args[i]) && i < args.length - 1) host=args[++i];
	  else if ("-u".equals(args[i]) && i < args.length - 1) user=args[++i];
	  else if ("-p".equals(args[i]) && i < args.length - 1) pass=args[++i];
	  else if ("-c".equals(args[i]) && i < args.length - 1) cmd=args[++i];
      else if ("-p1".equals(args[i]) && i < args.length - 1) p1=args[++i];
      else if ("-p2".equals(args[i]) && i < args.length - 1) p2=args[++i];
      else if ("-port".equals(args[i]) && i < args.length - 1) port=Integer. parseInt(args[++i]);
	}
	
	ArrayList<String> nums=new ArrayList<String>();
    String s;
    Socket socket=new Socket(host,port);
    BufferedReader in=new BufferedReader(new InputStreamReader(socket.getInputStream()));
    PrintWriter out=new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())),true);
    // The greeting and both login replies are read so that an -ERR stops the run before any
    // command.
    s=read(in);
    write("user " + user,out);
    s=read(in);
    write("pass " + pass,out);
    s=read(in);
    
    if ("-".equals(cmd)) {
      BufferedReader stdin=new BufferedReader(new InputStreamReader(System.in));
      String line=null;
      System.out.print("POP> ");
      // Typing q leaves the prompt without sending QUIT.
      while ((line=stdin.readLine()) != null && !line.equals("q")) {
        line=line.trim();
        if (line.length() > 0) {
          write(line,out);
          cmd=line.toLowerCase();
          // Only these replies are multi-line, ended by a line holding a single dot. list and uidl
          // count only without an argument, since list 3 answers with one line.
          if (cmd.equals("list") || cmd.startsWith("top") || cmd.startsWith("retr") || cmd.equals("uidl") ) {
            while ((s=read(in)) != null && !".".equals(s)) if (!debug) System.out.println(s);
          }
          else {
            s=read(in); 
            if (!debug) System.out.println(s);
          }
        } 
        System.out.print("POP> ");
      }
    }
    else if ("date".equals(cmd)) {
      MailDateFormat format = new MailDateFormat();
      SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yy HH:mm:ss");
      long t0=System.currentTimeMillis();
      // Default age limit of three days in ms: 3 * 24 * 3600 * 1000 = 259200000. A period of 0
      // sets the cutoff to 0, so no message counts as older.
      long period=259200000L;
      if (p1 != null) period=DateUtil.getDuration(p1);
      long minTime=t0 - period;
      if (period == 0L) minTime=0L;
      boolean old=debug;
      debug=false;
      write("uidl",out);
      s=read(in);
      ArrayList<String> list=new ArrayList<String>();
      while ((s=read(in)) != null && !".".equals(s)) {
        list.add(s);
      }
      System.out.println(list.size() + " messages : ");
      boolean older=false;
      ArrayList<String> uidls=new ArrayList<String>();
      // Walks from the last UIDL entry backwards, reading only headers with TOP n 0. Once one
      // message is older than the cutoff, the earlier ones are taken as older too and added
      // without a fetch. If messages 5 and 4 are newer and 3 is older, then 3, 2 and 1 are listed.
      for (int i=list.size()-1;i >= 0;i--) {
        String line=list.get(i);
        StringParser sp=new StringParser(line);
        String num=sp.nextToken();
        String uidl=sp.nextToken();
        // A newer or unparsable date excludes the message, while a date that throws while parsing,
        // or no Date header at all, leaves it in the list.
        boolean ignore=false;
        if (!older) {
          write("top " + num + " 0",out);
          boolean dateFound=false;
          while ((s=read(in)) != null && !".".equals(s)) {
            if (s.toLowerCase().startsWith("date: ")) {
              dateFound=true;
              s=s.substring(6).trim();
              try {
                Date date=format.parse(s);
                if (date == null) {
                  System.out.println();
                  System.out.println("date " + num + " ( " + s + " ) unparsable...");
                  ignore=true;
                }
                else if (minTime > 0L && date.getTime() < minTime) {
                  older=true;
                }
                else {
                  ignore=true;
                }
              }
              catch (Exception e) {
                System.out.println();
                System.out.println("date " + num + " ( " + s + " ) : " + e.getMessage());
              }
            }
          
          }
          if (!dateFound) {
            System.out.println();
            System.out.println("date " + num + " not found");
          }
          
          
        }
        if (!ignore) uidls.add(uidl);
      }
      System.out.println();
      System.out.println(uidls.size() + " messages in Pop3Checker list");
      debug=old;
      
      write("quit",out);
      s=read(in);
    }
    else {
      write(cmd,out);
     s=read(in);
     
     
     // Collects the first token of each line, the message number, for -delete. With other commands
     // nums stays empty, so nothing is deleted.
     if ("uidl".equals(cmd) || "list".equals(cmd)) {
       while ((s=read(in)) != null && !".".equals(s)) {
         if (!debug) System.out.println(s);
         StringParser sp=new StringParser(s);
         String num=sp.nextToken();
         nums.add(num);
       }
     }
        
      if (delete) {
      
           for (int i=0;i < nums.size();i++) {
             write("dele " + nums.get(i),out);
             s=read(in); 
     
           }
      }
     // POP3 servers apply DELE marks only when the session ends with QUIT.
     write("quit",out);
     s=read(in);  
    }
    socket.close();
    
  }
  
  
  private static String read(BufferedReader in) throws IOException {
    String s=in.readLine();
    if (debug) System.err.println("<-- " + s);
    // -ERR is matched in any case; the null returned at end of stream ends the callers' loops.
    if (s != null && s.toLowerCase().startsWith("-err")) throw new IOException(s);
    return s;
  }
  
  private static void write(String cmd,PrintWriter out) throws IOException {
    if (debug) System.err.println("--> " + cmd);
    // POP3 needs CRLF, so the line end is written by hand instead of using println's platform
    // separator. The flush is needed because autoflush only acts on println.
    out.print(cmd + "\r\n");
    out.flush();
  }
  

}
