/*
 * Sends one file's bytes over a TCP connection, followed by a two-byte trailer, then reads a
 * single reply of up to 1024 bytes. The reply is printed or written to the -o file. Host and port
 * default to localhost and 2200. Without -f nothing is sent and the program only waits for the
 * reply. One connection is made per run.
 */
package zenvizo.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
* sends the content of a file over TCP and prints or writes the response
*/
public class TcpTransFile {

  public final static void main(String[] args) throws Exception {
  
    if(args.length==0) {
      System.out.println("usage: TcpTransFile -f file [-p port][-h host][-o output]");
      return;
    } 
    String fileName = null;
    String host = "localhost";
    String out = null;
    int port = 2200;
    for(int j=0;j<args.length;j++) {
      if("-p".equals(args[j])&&j<args.length-1) {
        // A non-numeric port throws NumberFormatException.
        port = Integer.parseInt(args[++j]);
      } else if("-h".equals(args[j])&&j<args.length-1) {
        host = args[++j];
      } else if("-f".equals(args[j])&&j<args.length-1) {
        fileName = args[++j];
      } else if("-o".equals(args[j])&&j<args.length-1) {
        out = args[++j];
      } else {
        System.out.println("usage: TcpTransFile -f file [-p port][-h host][-o output]");
        return;
      }
    }
    
    // connect
    Socket s = new Socket(host,port);
    OutputStream os = s.getOutputStream();
    
    // send message   
    if(fileName!=null) {
      File f = new File(fileName);
      FileInputStream fis = new FileInputStream(f);
      int length = (int)f.length();
      // Two extra bytes hold the trailer after the file content.
      byte[] b = new byte[length+2];
      int off=0,avail=fis.available(),re=0,tot=0;
      // Reads until length bytes arrive or end of file; each read asks for the count that
      // available() reports.
      while(tot<length&&re!=-1) {
        re=fis.read(b,off,avail);
        tot+=re;
        off+=re;
        avail=fis.available();
      }
      fis.close();
      // message trailer: FS + CR
      b[length]=0x1c;
      b[length+1]=0x0d;
      // Content and trailer go out in one write.
      os.write(b);
    }
    
    // receive response
    InputStream is = s.getInputStream();
    byte[] reply = new byte[1024];
    // A single read: the reply is whatever that one call returns, at most 1024 bytes.
    int replyLength = is.read(reply);
    s.close();
    // Decoded with the platform default charset; no reply at all (-1) gives an empty one.
    String ret = new String(reply,0,Math.max(replyLength,0));

    // write output
    if(out!=null) {
      FileWriter fw = new FileWriter(out);
      fw.write(ret);
      fw.flush();
      fw.close();
    } else {
      System.out.println(ret);
    }
  }
}
