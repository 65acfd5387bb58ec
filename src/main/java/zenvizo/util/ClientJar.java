package zenvizo.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import zenvizo.server.deploy.EjbJar;
import zenvizo.server.deploy.Session;

/**
 * Builds the client jar of an ejb-jar: the classes Axis loads to publish its session beans.
 */
public class ClientJar {

	/**
	 * Writes targetDir/jarName with the interfaces of the session beans (home, remote, local home,
	 * local, service endpoint), the value classes their methods, fields and supertypes use and, when
	 * webServices is true, the generated *WebService classes of the packages of the service
	 * endpoints. The classes are read through the context class loader; the JDK's and those of this
	 * program's class path are left out. Returns the jar's path.
	 */
	public static String createClientJar(EjbJar ejbJar, String jarName, String targetDir, boolean webServices, boolean debug) throws Exception {
		ClassLoader cl=Thread.currentThread().getContextClassLoader();
		Map entries=new TreeMap();
		Session[] s=ejbJar.getEnterpriseBeans()==null ? null : ejbJar.getEnterpriseBeans().getSession();
		for (int i=0; s!=null && i<s.length; ++i) {
			String[] names={s[i].getHome(),s[i].getRemote(),s[i].getLocalHome(),s[i].getLocal(),s[i].getServiceEndpoint()};
			for (int j=0; j<names.length; ++j)
				if (names[j]!=null)
					add(cl,cl.loadClass(names[j]),entries);
			String sei=s[i].getServiceEndpoint();
			if (webServices && sei!=null && sei.lastIndexOf('.')>0) {
				String pkg=sei.substring(0,sei.lastIndexOf('.')).replace('.','/');
				for (Enumeration en=cl.getResources(pkg); en.hasMoreElements();) {
					URL u=(URL)en.nextElement();
					File[] f="file".equals(u.getProtocol()) ? new File(u.toURI()).listFiles() : null;
					for (int j=0; f!=null && j<f.length; ++j)
						if (f[j].getName().endsWith("WebService.class") || f[j].getName().matches(".*WebService\\$.*\\.class"))
							entries.put(pkg+"/"+f[j].getName(),f[j].toURI().toURL());
				}
			}
		}
		new File(targetDir).mkdirs();
		File jar=new File(targetDir,jarName);
		JarOutputStream out=new JarOutputStream(new FileOutputStream(jar));
		try {
			for (Iterator it=entries.entrySet().iterator(); it.hasNext();) {
				Map.Entry e=(Map.Entry)it.next();
				if (debug)
					System.err.println("ClientJar: "+jarName+" <- "+e.getValue());
				out.putNextEntry(new JarEntry((String)e.getKey()));
				InputStream in=((URL)e.getValue()).openStream();
				try {
					out.write(FileContent.getContent(in));
				} finally {
					in.close();
				}
				out.closeEntry();
			}
		} finally {
			out.close();
		}
		return jar.getPath();
	}

	/** Adds the class and, once, the classes of the application that it uses */
	static void add(ClassLoader cl, Class c, Map entries) {
		while (c!=null && c.isArray())
			c=c.getComponentType();
		if (c==null || c.isPrimitive() || !isApplication(c))
			return;
		String n=c.getName().replace('.','/')+".class";
		if (entries.containsKey(n))
			return;
		URL u=cl.getResource(n);
		if (u==null)
			return;
		entries.put(n,u);
		add(cl,c.getSuperclass(),entries);
		Class[] in=c.getInterfaces();
		for (int i=0; i<in.length; ++i)
			add(cl,in[i],entries);
		Method[] m=c.getDeclaredMethods();
		for (int i=0; i<m.length; ++i) {
			add(cl,m[i].getReturnType(),entries);
			Class[] p=m[i].getParameterTypes();
			for (int j=0; j<p.length; ++j)
				add(cl,p[j],entries);
		}
		Field[] f=c.getDeclaredFields();
		for (int i=0; i<f.length; ++i)
			add(cl,f[i].getType(),entries);
	}

	/** False for the JDK's classes and this program's */
	static boolean isApplication(Class c) {
		for (ClassLoader l=ClientJar.class.getClassLoader(); l!=null; l=l.getParent())
			if (c.getClassLoader()==l)
				return false;
		return c.getClassLoader()!=null;
	}
}
