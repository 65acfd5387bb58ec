/*
 * Downloads a URL from the command line or through the setters, optionally sending a local file as
 * the request body, and writes the response to a file or to standard output. main stores the
 * options through the setters, requires a URL, may ask for confirmation, then calls get, which
 * does all network and file work. get reads the fields at call time and may replace outputFile
 * with a name taken from the URL.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.URL;
import java.net.URLConnection;

public class Http {

	/**
	 * Null means unset. main only requires url, and get fills a null outputFile from the URL path.
	 */
	String url, user, password;
	String outputFile;
	File inputFile;
	public void setUrl(String s) { url = s; }
	public void setUser(String s) { user = s; }
	public void setPassword(String s) { password = s; }
	public void setOutputFile(String s) { outputFile = s; }
	public void setInputFile(File f) { inputFile = f; }

	/**
	 * Command line entry point.
	 */
	public static void main( String args[] )
	throws Exception
	{
		Http http = new Http();
		boolean confirm = false;
		for( int i = 0; i < args.length; i++ ) {
			// A value option is taken only when another argument follows it; otherwise it, like
			// any unknown argument, matches nothing and is skipped.
			if( "-U".equals(args[i]) && i < args.length - 1 ) {
				http.setUrl(args[++i]);
			} else if( "-u".equals(args[i]) && i < args.length - 1 ) {
				http.setUser(args[++i]);
			} else if( "-p".equals(args[i]) && i < args.length - 1 ) {
				http.setPassword(args[++i]);
			} else if( "-f".equals(args[i]) && i < args.length - 1 ) {
				http.setInputFile(new File(args[++i]));
			} else if( "-o".equals(args[i]) && i < args.length - 1 ) {
				http.setOutputFile(args[++i]);
			} else if( "-i".equals(args[i])  ) {
				confirm = true;
				continue;
			} else if( "-?".equals(args[i]) ) {
				usage();
				return;
			}
		}
		if( http.url == null ) {
			usage();
			return;
		}
		if( confirm ) {
			System.out.println("Download "+http.url);
			System.out.print("Continue [y/N] ? ");
			BufferedReader stdin = new BufferedReader( new InputStreamReader(System.in) );
         String line = stdin.readLine();
         // Only "y" or "o", in any case, continues; an empty line or end of input (null) aborts.
         if( !"y".equalsIgnoreCase(line) && !"o".equalsIgnoreCase(line) ) {
				System.out.println("download aborted - exiting");
         	return;
         }
		}
		http.get();
	}

	/**
	 * Prints the usage
	 */
	public static void usage()
	{
		System.err.println("usage: Http -U URL [-u user][-p password][-f inputfile][-o outputfile][-i][-v]");
	}

	/**
	 * Gets the file.
	 */
	public void get()
	throws IOException
	{
		URL target = new URL(url);
		if( user != null ) {
			// Authenticator.setDefault is JVM-wide, so these credentials also answer challenges
			// for any later connection in the same process.
			Authenticator.setDefault( new HttpAuthenticator(user, password) );
		}
		URLConnection connection = target.openConnection();
		if( inputFile != null ) {
			// do a post
			connection.setDoOutput(true);
			// The file is copied in 4 KB chunks to the connection's output stream before the
			// response is read, so it is sent as the request body.
			InputStream in = new FileInputStream(inputFile);
			OutputStream out = null;
			try {
			out = connection.getOutputStream();
			byte buff[] = new byte[4096];
			int len;
			while( (len = in.read(buff)) > 0 ) {
				out.write(buff, 0, len);
			}
			out.flush();
			} finally {
				in.close();
				if( out != null ) out.close();
			}
		}
		// Without -o, the name is the last path segment of the URL, e.g. "/dl/a.zip" gives
		// "a.zip". A path that is empty or ends in "/" names no file, and like "-" it selects
		// standard output.
		if( outputFile == null ) {  try { // takes the last part of the filename
			outputFile = target.getFile();
			int slash = outputFile.lastIndexOf('/');
			if( slash != -1 && slash != outputFile.length() - 1 ) {
				outputFile = outputFile.substring(slash+1);
			} else if( slash == outputFile.length() - 1 ) {
				outputFile = null;
			}
		} catch( Exception e ) {} }
      byte buff[] = new byte[16384];
		OutputStream out = System.out;
		boolean inFile = false;
		// A "-" or a URL path that names no file keeps out as System.out and inFile false, so
		// there is no overwrite prompt, no progress dots and no close of standard output.
		if( outputFile != null && !"-".equals(outputFile)) {
			File fp = new File(outputFile);
			if( fp.exists() ) {
				// asks before overwriting an existing file
				System.out.print("File " + outputFile + " already exists - Continue [y/N] ? ");
				BufferedReader stdin = new BufferedReader( new InputStreamReader(System.in) );
	         String line = stdin.readLine();
	         if( !"y".equalsIgnoreCase(line) && !"o".equalsIgnoreCase(line) ) {
					System.out.println("download aborted - exiting");
	         	return;
	         }
			}
   		System.out.println("Downloading file "+outputFile);
			out = new FileOutputStream(outputFile);
			inFile = true;
		}
      InputStream in = null;
      try {
      in = connection.getInputStream();
      int len;
      while( (len = in.read(buff)) != -1 ) {
         out.write(buff, 0, len);
         out.flush();
         if( inFile ) {
            // One dot is printed per chunk read, each up to 16 KB, as a progress mark.
            System.out.print(".");
         }
      }
		if( inFile ) {
			System.out.println();
		}
      } finally {
         if( in != null ) in.close();
         if( inFile ) out.close();
      }
	}

}
