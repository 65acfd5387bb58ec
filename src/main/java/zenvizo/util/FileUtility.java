package zenvizo.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers shared by the tools.
 */
public class FileUtility {

	public static void WriteFile(File file, String content) throws IOException {
		File dir = file.getAbsoluteFile().getParentFile();
		if( dir != null )
			dir.mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(content.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	public static void WriteFile(String fileName, String content) throws IOException {
		WriteFile(new File(fileName), content);
	}

	/**
	 * Copies src to dest, or into dest when dest is a folder.
	 */
	public static void CopyFile(File src, File dest) throws IOException {
		if( dest.isDirectory() )
			dest = new File(dest, src.getName());
		File dir = dest.getAbsoluteFile().getParentFile();
		if( dir != null )
			dir.mkdirs();
		Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void CopyFile(String src, String dest) throws IOException {
		CopyFile(new File(src), new File(dest));
	}

	/**
	 * Removes a folder and all it holds; nothing happens when it is absent.
	 */
	public static void RemoveDirectory(File dir) {
		File[] files = dir.listFiles();
		if( files != null )
			for( int i = 0; i < files.length; i++ )
				RemoveDirectory(files[i]);
		dir.delete();
	}

	/**
	 * Removes a folder; when verbose, tells that it did.
	 */
	public static void RemoveDirectory(String dir, boolean verbose) {
		File f = new File(dir);
		if( f.exists() ) {
			RemoveDirectory(f);
			if( verbose )
				System.err.println("removed " + dir);
		}
	}

	/**
	 * The paths of all the files below a folder, recursively.
	 */
	public static ArrayList listFiles(String dir) {
		ArrayList l = new ArrayList();
		List files = GetFileListFromDir(new File(dir), false);
		for( int i = 0; i < files.size(); i++ )
			l.add(((File) files.get(i)).getPath());
		return l;
	}

	/**
	 * The files below a folder, recursively; the folders too when withDirs is true.
	 */
	public static List GetFileListFromDir(File dir, boolean withDirs) {
		ArrayList l = new ArrayList();
		File[] files = dir.listFiles();
		if( files == null )
			return l;
		for( int i = 0; i < files.length; i++ ) {
			if( files[i].isDirectory() ) {
				if( withDirs )
					l.add(files[i]);
				l.addAll(GetFileListFromDir(files[i], withDirs));
			} else
				l.add(files[i]);
		}
		return l;
	}

	/** the object of the class the file names (an NDList when it names none) */
	public static Object ReadFromXml(File file) throws Exception {
		return ReadFromXml(file, null);
	}

	/** fills the template from the file; a null template reads as ReadFromXml(File) */
	public static Object ReadFromXml(File file, Object template) throws Exception {
		return new zenvizo.convert.XMLJava().convert(Files.readAllBytes(file.toPath()), template);
	}

	public static Object FromXml(String xml, Object template) throws Exception {
		return new zenvizo.convert.XMLJava().convert(xml, template);
	}

	/** the XML of the bean, naming its classes */
	public static String ToXml(Object bean) {
		return (String) new zenvizo.convert.JavaXML().convert(bean);
	}
}
