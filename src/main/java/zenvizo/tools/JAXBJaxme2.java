/*
 * Generates JAXB beans from an XML schema with the JaxMe generator, compiles them, and writes a
 * sample XML document built from the generated classes. generateBeans generates and compiles the
 * classes under the target directory and returns the elementClass read from the generated
 * Configuration.xml. generateXML loads that class through a temporary context class loader over
 * the target directory, fills it with dummy values through fill, and marshals it to a file. fill
 * and the marshaller resolve classes through that context loader, so they depend on generateXML
 * having installed it.
 */
package zenvizo.tools;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import zenvizo.convert.XMLJava;
import zenvizo.data.NDList;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.ReflectUtility;

import org.apache.ws.jaxme.generator.SchemaReader;
import org.apache.ws.jaxme.generator.impl.GeneratorImpl;
import org.apache.ws.jaxme.generator.sg.impl.JAXBSchemaReader;
import org.xml.sax.InputSource;

public class JAXBJaxme2 extends JAXB {
	public static void main(String[] args) throws Exception {
		// Command-line handling is delegated to JAXB.main, which receives this instance as the
		// implementation.
		JAXB.main(args, new JAXBJaxme2());
	}
	
	public boolean needsClassGeneration(String schema, 
			String pkgDir) {
		File intDir = new File(pkgDir);
		File sf = new File(schema);
		// True only when the schema file was modified later than the value
		// DeployDescriptor.lastModified gives for the absolute package directory path.
		return sf.lastModified() > DeployDescriptor.lastModified("" + intDir.getAbsolutePath());
	}
	
	public String generateBeans(String schema, String target,
			String pkg) throws Exception {
		// pkgDir keeps only the first package segment, e.g. pkg "a.b.c" with target "out" gives
		// "out/a"; it is cleared before generation and scanned for sources afterwards.
		String pkgDir = pkg;
		int point = pkgDir.indexOf(".");
		if (point > 0) {
			pkgDir = pkgDir.substring(0, point);
		}	
		pkgDir = target + File.separator + pkgDir;
		// intf is the full package directory, e.g. pkg "a.b.c" with target "out" gives "out/a/b/c".
		String intf = target + File.separator + pkg.replace('.', File.separatorChar);
		String configuration = null;
			
		if (schema != null) {
			File file = new File(schema);
			schema = new String(FileContent.getContent(file));
			
			FileUtility.RemoveDirectory(pkgDir, false);
			String schemaReaderClass = JAXBSchemaReader.class.getName();
			org.apache.ws.jaxme.generator.Generator generator = new GeneratorImpl();
			generator.setForcingOverwrite(true);
			generator.setProperty("jaxme.package.name", pkg);
			
			// The schema reader is created by class name, and reader and generator are linked to
			// each other before the target directory is set and generation runs.
			SchemaReader sr = (SchemaReader) Class.forName(schemaReaderClass).newInstance();
			generator.setSchemaReader(sr);
			sr.setGenerator(generator);
			generator.setTargetDirectory(new File(target));
			
			generator.generate(new InputSource(new StringReader(schema)));

			Javac5 comp = new Javac5();
			// A leading separator makes Javac5 put java.class.path first.
			// target comes last so sources compiled later can see classes already compiled there.
			comp.setClassPath(File.pathSeparator + target);
			
			HashMap errorMess = new HashMap();
			List sources = FileUtility.listFiles(pkgDir);
			
			// Every file under pkgDir is visited: the first path ending in Configuration.xml is
			// kept for the result, and each .java file is compiled only if its class file is
			// missing.
			for (int i= 0, sz=sources.size(); i<sz; i++ ) {
				String source = (String) sources.get(i);
				if (configuration == null &&
					source.endsWith("Configuration.xml")) {
					configuration = source;
				} else
				if (source.endsWith(".java")) {
					int dot = source.indexOf(".");
					File cfile = new File(source.substring(0, dot)+".class");
					if (!cfile.exists()) {
						System.err.println("javac:"+source);
						if (comp.compile(source)) {
							// A null entry marks a source that compiled; the report loop below
							// skips it.
							errorMess.put(source, null);
						} else {
							errorMess.put(source, comp.getErrors());
						}
					}
				}
			}
			
			boolean fatal = false;
			for (Iterator it = errorMess.keySet().iterator(); it.hasNext();) {
				String source = (String) it.next();
				String[] errs = (String[]) errorMess.get(source);
				if (errs != null) {
					System.err.println(source);
					for (int i = 0; i < errs.length; i++) {
						System.err.println("\t"+errs[i]);
						// Only lines containing "error:" make the run fatal, so sources that
						// produce only warnings are printed but still pass.
						if (errs[i].indexOf("error:") != -1) {
							fatal = true;
						}
					}
				}
			}
			// A source that does not compile leaves no class to marshal.
			if (fatal) {
				throw new Exception("Generated sources of " + pkg + " do not compile");
			}
		} else {
			// Without a schema nothing is generated, and the configuration from an earlier run is
			// read from the full package directory.
			configuration = intf + File.separator + "Configuration.xml";
		}
		XMLJava conv = new XMLJava();
		NDList ndlist = (NDList) conv.convert(FileContent.getContent(configuration));
		return ndlist.get(0).getProperty("elementClass");
	}
	
	public String generateXML(String target, String mainClass) throws Exception {
		ClassLoader initialClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			File tfile = new File(target);
			// The trailing slash makes URLClassLoader treat the URL as a directory of classes
			// rather than a jar.
			URL url = new URL("file", null, 
				tfile.getAbsolutePath().replace(File.separatorChar, '/') + "/");
			URL[] urls = new URL[1];
			urls[0] = url;
			System.err.println(url);
			ClassLoader cl = new URLClassLoader(urls, initialClassLoader);
			// The new loader becomes the context loader so fill and JAXBContext find the generated
			// classes; the finally block restores the previous one whatever happens.
			Thread.currentThread().setContextClassLoader(cl);
			Object jaxb = cl.loadClass(mainClass).newInstance();
			
			String xmlName = mainClass;
			// For mainClass "a.b.impl.FooImpl" the sample goes to target/FooImpl_sample.xml, fill
			// gets the implementation package "a.b.impl.", and the JAXB context path is "a.b".
			int dot = mainClass.lastIndexOf(".");
			xmlName = mainClass.substring(dot+1);
			xmlName = target +File.separator+ xmlName+"_sample.xml";
			fill(jaxb, mainClass.substring(0, dot+1));
			// The marshaller declares UTF-8, so the file is written in UTF-8.
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(xmlName, Charset.forName("UTF-8"))));
			try {
				// mainClass must contain ".impl."; otherwise idx is -1 and substring throws before
				// anything is marshalled.
				int idx = mainClass.indexOf(".impl.");
				JAXBContext ctx = JAXBContext.newInstance(mainClass.substring(0, idx));
				Marshaller marshaller = ctx.createMarshaller();
				marshaller.marshal(jaxb, out);
			} finally {
				out.close();
			}
			return xmlName;
		} finally {
			Thread.currentThread().setContextClassLoader(initialClassLoader);
		}
	}
	
	/**
	 * Recursively gives every writable property of obj a value and adds one element to each
	 * read-only List property.
	 */
	private void fill(Object obj, String implPkg) throws Exception  {
		BeanInfo bi = Introspector.getBeanInfo(obj.getClass());
		PropertyDescriptor[] pd = bi.getPropertyDescriptors();
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		
		Object[] pars = new Object[1];
		
		for (int i = 0; i < pd.length; i++) {
			Method met = pd[i].getWriteMethod();
			String pname = pd[i].getName();
			if (met != null) {
				Method rm = pd[i].getReadMethod();
				Class ret = rm.getReturnType();
				// For a non-primitive type the implementation class is derived from the property
				// type: "a.b.Foo" is tried as "a.b.impl.FooTypeImpl" and then "a.b.impl.FooImpl",
				// while "a.b.FooType" gives "a.b.impl.FooTypeImpl" both times.
				if (!ReflectUtility.isPrimitive(ret)) {
					String cname = ret.getName();
					int dot = cname.lastIndexOf(".");
					StringBuffer sb = new StringBuffer();
					if (dot > 0) {
						sb.append(cname.substring(0, dot+1));
					}
					sb.append("impl.");
					if (dot > 0) {
						sb.append(cname.substring(dot+1));
					} else {
						sb.append(cname);
					}
					String cnameBase = sb.toString();
					if (!cname.endsWith("Type")) {
						sb.append("Type");
					}
					sb.append("Impl");
					Object complex = null;
					try {
						complex = cl.loadClass(sb.toString()).newInstance();
						fill(complex, implPkg);
					} catch (Throwable x) {
						try {
							complex = cl.loadClass(cnameBase+"Impl").newInstance();
							fill(complex, implPkg);
						} catch (Throwable xx) {
							System.err.println(x);
							// If neither class loads, the string "0" is passed to the setter, and
							// a setter that rejects it is reported as SET-FAILED below.
							complex = "0";
						}
					} 
					pars[0] = complex;
				} else {
					pars[0] = getDummyValue(ret);
				}
				try {
					met.invoke(obj, pars);
					System.err.println("SET on "+obj+"->"+pname+":"+pars[0]+" retcl:"+ret);
				} catch (Exception x) {
					System.err.println("SET-FAILED on "+obj+"->"+pname+":"+pars[0]+" retcl:"+ret);
				}
			} else {
				met = pd[i].getReadMethod();
				Class ret = met.getReturnType();
				// A read-only List property gets one new element whose class name is implPkg, then
				// ReflectUtility.toJavaClass of the property name, then "TypeImpl"; if that class
				// does not load, "0" is added instead.
				if (!ret.equals(QName.class) && List.class.isAssignableFrom(ret)) {
					List lst = (List) met.invoke(obj, (Object[]) null);
					StringBuffer sb = new StringBuffer(implPkg);
					sb.append(ReflectUtility.toJavaClass(pname)).append("TypeImpl");
					Object complex = null;
					try {
						complex = cl.loadClass(sb.toString()).newInstance();
						fill(complex, implPkg);
					} catch (Throwable x) {
						System.err.println(x);
						complex = "0";
					} 
					lst.add( complex );
					System.err.println("ADD on "+obj+"->"+pname+":"+complex);
				}
			}
		}
	}
}
