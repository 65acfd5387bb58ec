package zenvizo.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the content of a URL into a folder.
 */
public class URLUtility {

	/**
	 * Saves the content under the URL's own file name in dir, and returns that path.
	 */
	public static String SaveContent(URL url, String dir) throws IOException {
		String name = url.getPath();
		name = name.substring(name.lastIndexOf('/') + 1);
		return SaveContent(url, dir, name.length() == 0 ? "index" : name);
	}

	/**
	 * Saves the content as dir/name, and returns that path.
	 */
	public static String SaveContent(URL url, String dir, String name) throws IOException {
		InputStream in = url.openStream();
		try {
			byte[] buff = FileContent.getContent(in);
			File f = new File(dir, name);
			f.getAbsoluteFile().getParentFile().mkdirs();
			java.nio.file.Files.write(f.toPath(), buff);
			return f.getPath();
		} finally {
			in.close();
		}
	}
}
