package zenvizo.server.deploy;

import java.io.File;
import java.io.FileNotFoundException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.ZenvizoEa;
import zenvizo.util.FileUtility;

/**
 * Loads and saves the descriptors in a module's META-INF folder. A relative module path is taken
 * under zenvizoBase (the zenvizo.base property, else the current folder).
 */
public class DeployDescriptor {

	public static String zenvizoBase = System.getProperty("zenvizo.base", System.getProperty("user.dir"));

	/** the catalog of DTDs: ignored (DTDs are never fetched, they read as empty) */
	public static void setXCatalog(String catalog) {
	}

	/**
	 * Reads path/META-INF/descriptorName into the class its root element names: zenvizo-ea
	 * (ZenvizoEa), enterprise-application, ejb-jar (EjbJar), webservices; any other document is read
	 * as XMLJava.convert(byte[]) does. An application without path gets the path given.
	 */
	public static Object load(Object catalog, String path, String descriptorName) throws Exception {
		File f = new File(new File(file(path), "META-INF"), descriptorName);
		if (!f.isFile())
			throw new FileNotFoundException(f.getPath());
		Document doc = XMLJava.parse(new InputSource(f.toURI().toString()));
		String root = doc.getDocumentElement().getTagName();
		root = root.substring(root.indexOf(':') + 1);
		Object template = null;
		if (root.equals("zenvizo-ea"))
			template = new ZenvizoEa();
		else if (root.equals("enterprise-application"))
			template = new EnterpriseApplication();
		else if (root.equals("ejb-jar"))
			template = new EjbJar();
		else if (root.equals("webservices"))
			template = new Webservices();
		Object o = new XMLJava().convert(doc, template);
		EnterpriseApplication[] ea = o instanceof EnterpriseApplication ? new EnterpriseApplication[] { (EnterpriseApplication) o }
				: o instanceof ZenvizoEa ? ((ZenvizoEa) o).getEnterpriseApplication() : null;
		for (int i = 0; ea != null && i < ea.length; i++) {
			if (ea[i].getPath() == null)
				ea[i].setPath(path);
		}
		return o;
	}

	/** writes the descriptor (without class comments) to path/META-INF/descriptorName */
	public static void saveInMetaInf(String path, String descriptorName, Object descriptor) throws Exception {
		JavaXML conv = new JavaXML();
		conv.setFormat("class-comments=false");
		FileUtility.WriteFile(new File(new File(file(path), "META-INF"), descriptorName), (String) conv.convert(descriptor));
	}

	/** the newest modification time of the files and folders below path, 0 when absent */
	public static long lastModified(String path) {
		return lastModified(file(path));
	}

	static long lastModified(File f) {
		long t = f.lastModified();
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			t = Math.max(t, lastModified(files[i]));
		return t;
	}

	static File file(String path) {
		File f = new File(path);
		return f.isAbsolute() ? f : new File(zenvizoBase, path);
	}
}
