package zenvizo.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Zip helpers.
 */
public class ZipUtility {

	/**
	 * Extracts the first entry whose base name is name, wherever it sits in the zip, to destDir/name.
	 * Nothing is written when the zip has no such entry.
	 */
	public static void Unzip(File zip, File destDir, String name) throws IOException {
		ZipFile zf = new ZipFile(zip);
		try {
			for( Enumeration e = zf.entries(); e.hasMoreElements(); ) {
				ZipEntry ze = (ZipEntry) e.nextElement();
				String n = ze.getName();
				if( ze.isDirectory() || !n.substring(n.lastIndexOf('/') + 1).equals(name) )
					continue;
				destDir.mkdirs();
				InputStream in = zf.getInputStream(ze);
				try {
					Files.copy(in, new File(destDir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
				} finally {
					in.close();
				}
				return;
			}
		} finally {
			zf.close();
		}
	}
}
