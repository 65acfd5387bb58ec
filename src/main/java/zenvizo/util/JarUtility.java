package zenvizo.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * Jar helpers: read an entry, list the entries, build a jar.
 */
public class JarUtility {

	/**
	 * The content of one entry, or null when the jar has no such entry.
	 */
	public static byte[] getContent(File jar, String entry) throws IOException {
		JarFile jf = new JarFile(jar);
		try {
			JarEntry je = jf.getJarEntry(entry);
			if( je == null )
				return null;
			InputStream in = jf.getInputStream(je);
			try {
				return FileContent.getContent(in);
			} finally {
				in.close();
			}
		} finally {
			jf.close();
		}
	}

	/**
	 * The names of the entries, '/'-separated.
	 */
	public static List ListJar(String jar) throws IOException {
		ArrayList l = new ArrayList();
		JarFile jf = new JarFile(jar);
		try {
			for( Enumeration e = jf.entries(); e.hasMoreElements(); )
				l.add(((JarEntry) e.nextElement()).getName());
		} finally {
			jf.close();
		}
		return l;
	}

	/**
	 * Builds a jar of the files (paths or Files) given, each entry named by its path relative to baseDir.
	 */
	public static void CreateJar(String jarFile, List files, String baseDir) throws IOException {
		Path base = new File(baseDir).getAbsoluteFile().toPath().normalize();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jarFile));
		try {
			for( int i = 0; i < files.size(); i++ ) {
				Path p = new File(files.get(i).toString()).getAbsoluteFile().toPath().normalize();
				if( Files.isDirectory(p) || !Files.exists(p) )
					continue;
				String name = base.relativize(p).toString().replace(File.separatorChar, '/');
				out.putNextEntry(new JarEntry(name));
				out.write(Files.readAllBytes(p));
				out.closeEntry();
			}
		} finally {
			out.close();
		}
	}
}
