/*
 * Reads a whole file or stream into a byte array; the path and File forms open a stream, pass it
 * to the stream form, and close it in a finally block.
 */
package zenvizo.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the whole content of a file or a stream.
 */
public class FileContent {

	public static byte[] getContent(String path) throws IOException {
		return getContent(new File(path));
	}

	public static byte[] getContent(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return getContent(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Reads until end of stream but leaves the stream open, so the caller must close it, as
	 * getContent(File) does.
	 */
	public static byte[] getContent(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buff = new byte[8192];
		int l;
		while( (l = in.read(buff)) != -1 )
			out.write(buff, 0, l);
		return out.toByteArray();
	}
}
