/*
 * Compiles an XML Schema with XMLBeans into a jar and picks a main document type from that jar.
 * The preferred choice is a type whose element name is not a property of any other generated type.
 * It then writes a sample XML instance of that type to a file. generateBeans runs the compiler and
 * then getMainStandaloneClass, which installs a class loader over the new jar as the thread's
 * context loader. generateXML relies on that loader to load the chosen document's Factory, fills
 * the element tree by reflection in fill, and restores initialClassLoader at the end. fill walks
 * bean properties recursively, taking simple values from getXmlbeansValue or getDummyValue and
 * creating child elements through addNew methods, while execute passes a debug-enabled instance to
 * JAXB.main.
 */
package zenvizo.tools;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.data.NDList;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.JarUtility;
import zenvizo.util.ReflectUtility;
import zenvizo.util.Utility;

import org.apache.xmlbeans.GDate;
import org.apache.xmlbeans.GDurationBuilder;
import org.apache.xmlbeans.XmlCalendar;
import org.apache.xmlbeans.impl.common.XmlErrorPrinter;
import org.apache.xmlbeans.impl.tool.CodeGenUtil;
import org.apache.xmlbeans.impl.tool.SchemaCompiler;

/**
 * Instance state links the calls: initialClassLoader joins the loader swap in
 * getMainStandaloneClass to its undo in generateXML, so one instance runs one generate-then-write
 * sequence at a time.
 */
public class TestJAX extends JAXB {

	/**
	 * Context loader saved before the jar loader is installed; generateXML's finally block and the
	 * catch blocks put it back, and generateXML closes the jar loader only when that loader's
	 * parent is this one.
	 */
	ClassLoader initialClassLoader;

	boolean standalone = false;

	TestJAX() {

		// Only the presence of the property matters; with it set, generateBeans keeps XMLBeans'
		// system classpath and does not set a compiler path.
		standalone = System.getProperty("zenvizo.standalone.jaxb") !=null;
	}

	public static void main(String[] args) throws Exception {
		// The string returned by execute is dropped here.
		execute(args);

	}

	public static String execute(String[] args) throws Exception {
		TestJAX j = new TestJAX();
		// Debug is forced on, so the compile runs verbose and the class search prints its traces.
		j.setDebug(true);
		for (int i = 0; i < args.length; i++)
			System.err.println("TestJAX.execute:  args[" + i + "]:<" + args[i]
					+ ">");
		return JAXB.main(args, j);

	}

	public void setDebug(boolean how) {
		debug = how;

	}

	public boolean getDebug() {
		return debug;
	}

	public boolean needsClassGeneration(String schema, String pkgDir) {
		File sf = new File(schema);
		File jar = new File(pkgDir + ".jar");
		// A missing file reports lastModified 0, so a missing schema never looks newer than an
		// existing jar, while a missing jar always needs generation through the exists check.
		return (sf.lastModified() > jar.lastModified()) || !jar.exists();
	}

	long generatedNodes = 0;
	long timestamp      = 0;

	boolean debug       = false;

	/**
	 * Returns the fully qualified name of the chosen document class and leaves the jar loader
	 * installed for generateXML; with a null schema no compile runs and the existing jar under
	 * target is searched.
	 */
	public String generateBeans(String schema, String target, String pkg)
			throws Exception {
		if (debug) {
			System.err.println("SCHEMA:" + schema);
			System.err.println("TARGET:" + target);
			System.err.println("   PKG:" + pkg);
		}
		// Only the first package segment names the output directory and jar: pkg com.acme.po with
		// target /out gives /out/com and /out/com.jar.
		String pkgDir = pkg;
		int point = pkgDir.indexOf(".");
		if (point > 0)
			pkgDir = pkgDir.substring(0, point);
		String pack = pkgDir;
		pkgDir = target + File.separator + pkgDir;
		String intf = target + File.separator + pkg;
		intf = intf.replace('.', File.separatorChar);
		String configuration = null;
		if (schema != null) {
			// The class directory is cleared and recreated before the compile, which writes both
			// its sources and its classes there.
			FileUtility.RemoveDirectory(pkgDir, false);
			File classes = new File(pkgDir);
			classes.mkdir();
			File jarfile = new File(pkgDir + ".jar");
			File[] classpath = CodeGenUtil.systemClasspath();
			File[] xsdFiles = { new File(schema) };
			boolean verbose = false;
			XmlErrorPrinter err = new XmlErrorPrinter(verbose, null);
			SchemaCompiler.Parameters params = new SchemaCompiler.Parameters();
			params.setXsdFiles(xsdFiles);
			params.setClasspath(classpath);
			// Outside standalone mode the Utility classpath replaces the system one set just
			// above, and javac under the javac.home property becomes the compiler.
			if (!standalone)
				params.setClasspath(buildClassPath());
			params.setOutputJar(jarfile);
			params.setSrcDir(classes);
			params.setClassesDir(classes);
			// Lets the compiler fetch schemas that imports and includes reference by URL.
			params.setDownload(true);
			if (debug) {
				params.setQuiet(false);
				params.setVerbose(true);
			} else
				params.setQuiet(true);
			if (!(standalone)) {
				params.setCompiler(System.getProperty("javac.home")
						+ File.separator + "javac");
			}
			// Namespaces listed here may hold multiple definitions of the same name: no-namespace
			// names always, plus the schema's target namespace when it is an .xsd file read
			// through XMLJava.
			HashSet mdefNamespaces = new HashSet();
			mdefNamespaces.add("##local");
			if (schema.endsWith(".xsd")) {
				NDList schemaDoc = (NDList) (new XMLJava()).convert(FileContent
						.getContent(schema));
				String ns = schemaDoc.getProperty("targetNamespace");
				if (ns != null)
					mdefNamespaces.add(ns);
			}
			params.setMdefNamespaces(mdefNamespaces);
			// Unique particle attribution and particle valid restriction checks, documentation
			// validation and annotation processing are switched off.
			params.setNoUpa(true);
			params.setNoPvr(true);
			params.setNoVDoc(true);
			params.setNoAnn(true);
			params.setErrorListener(err);
			params.setBaseDir(classes);
			// The compiler's memory limit is the JVM's whole maximum heap, written as a byte
			// count.
			params.setMemoryMaximumSize(Long.toString(Runtime.getRuntime()
					.maxMemory()));
			if (debug) {
				JavaXML conv = new JavaXML("params");
				conv.setFormat("generate-all=true");
				conv.setFormat("class-comments=false");
				conv.setFormat("inden=1");
				System.err.println("Params:" + conv.convert(params));
			}
			// A schema that does not compile must not leave an older jar read.
			if (!SchemaCompiler.compile(params))
				throw new Exception("Schema " + schema + " does not compile");
			System.gc();
		}
		// Runs even with a null schema, so a jar left by an earlier run is searched.
		return getMainStandaloneClass(pkgDir);
	}

	/**
	 * Splits Utility's path string on the platform separator, one File per entry, for the compiler
	 * classpath.
	 */
	private File[] buildClassPath() {
		String s = Utility.buildClassPath();
		List cp = new ArrayList();
		String[] systemcp = s.split(File.pathSeparator);
		for (int i = 0; i < systemcp.length; i++) {
			cp.add(new File(systemcp[i]));
		}
		return (File[]) cp.toArray(new File[cp.size()]);
	}

	/**
	 * An entry such as po/PurchaseOrderDocument.class is a candidate only when
	 * po/PurchaseOrderDocument$PurchaseOrder.class is also in the jar, and it is mapped to
	 * po.PurchaseOrderDocument$PurchaseOrder. Returns the first candidate, in HashMap order, whose
	 * element name (purchaseOrder) or that name plus Array is a property of none of the mapped
	 * interfaces, itself included, and null when every candidate is rejected.
	 */
	private String getMainInnerClass(String pkgDir) throws Exception {
		List sources = JarUtility.ListJar(pkgDir + ".jar");
		int sz = sources.size();
		String sysImpl = "/impl/";
		String sysSchema = "schema/";
		Map classes = new HashMap();
		int docLen = "Document".length();
		for (int i = 0; i < sz; i++) {
			String source = (String) sources.get(i);
			// Entries with /impl/ after the first character, or with schema/ anywhere, are
			// XMLBeans implementation and type-system entries and are skipped.
			if (source.endsWith(".class") && source.indexOf(sysImpl) <= 0
					&& source.indexOf(sysSchema) == -1) {
				int idx = source.lastIndexOf(".");
				source = source.substring(0, idx).replace('/', '.');
				idx = source.lastIndexOf(".");
				if (source.endsWith("Document")) {
					if (debug)
						System.err.println("\tsource ok :<" + source + ">");
					// With idx at the last dot, po.PurchaseOrderDocument yields PurchaseOrder by
					// cutting the trailing Document.
					String intf = source
							.substring(idx + 1, source.length() - docLen);
					String isf = source.replace('.', '/') + "$" + intf
							+ ".class";
					if (sources.contains(isf))
						classes.put(source, source + "$" + intf);
				}
			}
		}
		// Classes must resolve against the new jar, so the loader is switched before any
		// loadClass; on success it stays installed for the caller.
		initialClassLoader = Thread.currentThread().getContextClassLoader();
		File jarFile = new File(pkgDir + ".jar");
		URL url = new URL("file", null, jarFile.getAbsolutePath().replace(
				File.separatorChar, '/'));
		URL[] urls = { url };
		ClassLoader cl = new URLClassLoader(urls, initialClassLoader);
		Thread.currentThread().setContextClassLoader(cl);
		String mainClass = null;
		try {
			//for each potential main class see if the methods return something
			Iterator it = classes.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry ent = (Map.Entry) it.next();
				String intfName = (String) ent.getValue();
				int dot = intfName.lastIndexOf("$");
				String prop = intfName.substring(dot + 1);
				prop = prop.substring(0, 1).toLowerCase() + prop.substring(1);
				String arrayProp = prop + "Array";
				boolean noMain = false;
				//check if no other class has any property like this one
				Iterator cit = classes.entrySet().iterator();
				while (cit.hasNext()) {
					Map.Entry cent = (Map.Entry) cit.next();
					Class icl = cl.loadClass((String) cent.getValue());
					BeanInfo bi = Introspector.getBeanInfo(icl);
					PropertyDescriptor[] pd = bi.getPropertyDescriptors();
					for (int i = 0; i < pd.length; i++) {
						if (pd[i].getName().equals(prop)
								|| pd[i].getName().equals(arrayProp)) {
							noMain = true;
							break;
						}
					}// for properties
					if (noMain)
						break;
				}// for all classes other than the one
				if (!noMain) {
					mainClass = (String) ent.getKey();
					break;
				}
			}// for all potential main classes

		} catch (Exception x) {
			x.printStackTrace();

			// Only on failure is the previous loader put back here.
			Thread.currentThread().setContextClassLoader(initialClassLoader);
			throw x;
		}
		if (debug)
			System.err.println("MAIN1:" + mainClass);
		return mainClass;
	}

	/**
	 * Returns the first Document class whose bean element name is found in no other generated
	 * class, searching nested properties through hasProperty. When none qualifies, a second pass
	 * over the same candidates derives the name after the last $ and skips the bean type instead
	 * of the Document class.
	 */
	private String getMainStandaloneClass(String pkgDir) throws Exception {
		List sources = JarUtility.ListJar(pkgDir + ".jar");
		int sz = sources.size();
		// The jar loader installed here stays the thread's context loader after return; only the
		// finally block in generateXML restores initialClassLoader, or the catch below when this
		// throws.
		initialClassLoader = Thread.currentThread().getContextClassLoader();
		File jarFile = new File(pkgDir + ".jar");
		URL url = new URL("file", null, jarFile.getAbsolutePath().replace(
				File.separatorChar, '/'));
		URL[] urls = { url };
		ClassLoader cl = new URLClassLoader(urls, initialClassLoader);
		Thread.currentThread().setContextClassLoader(cl);
		try {
		String sysImpl = "/impl/";
		String sysSchema = "schema/";
		HashMap classes = new HashMap();
		int docLen = "Document".length();
		ArrayList mainBean = new ArrayList();
		ArrayList mainClass = new ArrayList();

		for (int i = 0; i < sz; i++) {
			String source = (String) sources.get(i);
			if (source.endsWith(".class") && source.indexOf(sysImpl) <= 0
					&& source.indexOf(sysSchema) == -1) {
				if (debug)
					System.err.println(i + " class:<" + source + ">");
				int idx = source.lastIndexOf(".");
				source = source.substring(0, idx).replace('/', '.');
				idx = source.lastIndexOf(".");
				if (source.endsWith("Document")) {
					Class icl = cl.loadClass(source);
					BeanInfo bi = Introspector.getBeanInfo(icl);
					PropertyDescriptor[] pd = bi.getPropertyDescriptors();
					// A Document class is a candidate only if its first property has a non-java.*,
					// non-primitive type; that type is taken as the root bean.
					if ((pd.length != 0)
							&& !pd[0].getPropertyType().getName().startsWith(
									"java.") && !pd[0].getPropertyType().isPrimitive()) { // document with a bean
						if (debug)
							System.err.println(i + " source:<" + source + ">");
						// Maps the Document class name to its root bean type for the fallback pass
						// below.
						classes.put(source, pd[0].getPropertyType());
						Class intf = pd[0].getPropertyType();
						String intfName = intf.getName();
						// po.PurchaseOrderDocument$PurchaseOrder gives PurchaseOrder, then
						// purchaseOrder; a name with two $ such as a.BDocument$B$C keeps only B; a
						// top-level po.ItemType gives itemType.
						int dot = intfName.indexOf("$");
						int end = -1;
						// a top-level type has no $, so fall back to the last dot
						if (dot == -1)
							dot = intfName.lastIndexOf(".");
						else
							end = intfName.indexOf("$", dot + 1);
						String prop = null;
						if (end != -1)
							prop = intfName.substring(dot + 1, end);
						else
							prop = intfName.substring(dot + 1);
						prop = prop.substring(0, 1).toLowerCase()
								+ prop.substring(1);
						String arrayProp = prop + "Array";
						boolean noMain = false;
						// A candidate is the main document only if no other listed class, $Factory
						// classes and the type system holder (whose "name" is no element) excluded,
						// has a property of the same name; the first such candidate is returned.
						for (int j = 0; j < sz; j++) {
							String src = (String) sources.get(j);
							if (src.endsWith(".class")
									&& src.indexOf(sysImpl) <= 0
									&& src.indexOf(sysSchema) == -1
									&& src.indexOf("$Factory") <= 0
									&& !src.startsWith("org/apache/xmlbeans/metadata/")) {
								idx = src.lastIndexOf(".");
								src = src.substring(0, idx).replace('/', '.');
								// Every eligible jar class is loaded here, so a load failure
								// throws to the catch below.
								Class toCheck =  cl.loadClass(src);
								// Only the candidate's own Document class is skipped; its bean
								// type is still searched like any other class.
								if (toCheck.equals(icl))
									continue;

								// A fresh checked list per class means visited types are shared
								// only within one hasProperty search.
								noMain = hasProperty(prop, toCheck,
										new ArrayList());
								if (noMain)
									break;
							}
						}// none of the other classes has the property
						if (!noMain){
							mainClass.add(source);
							mainBean.add(pd[0].getPropertyType());
						}
					}
				}
			}
		}
		if (debug)
			System.err.println("MAIN2:" + mainClass);
		// The first pass wins, and its list follows the jar listing order.
		if (!mainClass.isEmpty())
			return (String) mainClass.get(0);
		// Fallback, reached only when every first-pass candidate was rejected; iteration follows
		// HashMap order, not the jar's.
		Iterator it = classes.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry ent = (Map.Entry) it.next();
			Class intf = (Class) ent.getValue();
			String intfName = intf.getName();
			// Unlike the first pass this takes the segment after the last $, so a.BDocument$B$C
			// gives C and then c.
			int dot = intfName.lastIndexOf("$");
			// a top-level type has no $, so fall back to the last dot
			if (dot == -1)
				dot = intfName.lastIndexOf(".");
			String prop = intfName.substring(dot + 1);
			prop = prop.substring(0, 1).toLowerCase() + prop.substring(1);
			String arrayProp = prop + "Array";
			boolean noMain = false;
			for (int j = 0; j < sz; j++) {
				String source = (String) sources.get(j);
				if (source.endsWith(".class") && source.indexOf(sysImpl) <= 0
						&& source.indexOf(sysSchema) == -1
						&& source.indexOf("$Factory") <= 0
						&& !source.startsWith("org/apache/xmlbeans/metadata/")) {
					int idx = source.lastIndexOf(".");
					source = source.substring(0, idx).replace('/', '.');
					Class icl = cl.loadClass(source);
					// Here only the bean type itself is skipped; the Document class that holds it
					// is searched like any other class.
					if (icl.equals(ent.getValue()))
						continue;
					noMain = hasProperty(prop, icl, new ArrayList());
					if (noMain)
						break;
				}
			}
			if (!noMain){
				mainClass.add(ent.getKey());
				mainBean.add(((Class)ent.getValue()).getName());
			}
		}// for all potential main classes
		if (debug)
			System.err.println("MAIN-BEAN " + mainBean +" MAIN-CLASS " + mainClass);

		if (debug)
			System.err.println("MAIN:" + mainClass);

		// With no candidate from either pass, get(0) throws IndexOutOfBoundsException, which the
		// catch below turns into a loader restore and rethrow.
		return (String)mainClass.get(0);
		} catch (Exception x) {
			// On any failure the jar loader is removed as context loader and closed before the
			// exception is rethrown.
			Thread.currentThread().setContextClassLoader(initialClassLoader);
			((URLClassLoader) cl).close();
			throw x;
		}
	}

	/**
	 * Returns true when type icl, or any type reached through its bean properties, has a property
	 * named prop, prop plus Array or, for a name starting with t, the rest with its first letter
	 * lower-cased, so tRole also matches role. Introspection errors, including those from nested
	 * calls, end the loop and count as no match before the upper-case retry.
	 */
	boolean hasProperty(String prop, Class icl, List checked) {
		// java.* and array types end the descent, so strings, collections and properties typed as
		// arrays such as Item[] are not searched into.
		if (icl.getName().startsWith("java.")||icl.isArray())// skip system
        // classes
			return false;
		// checked holds each type searched with the name, and is shared by the whole recursion. It
		// also ends the camel-case retry below: "foo" is tried, then "Foo", then this type with
		// "Foo" is already listed and the call returns false.
		if (checked.contains(icl.getName() + " " + prop))// guard against stack overflows
			return false;
		checked.add(icl.getName() + " " + prop);// put name on the checked list, not to get into
		// the loop

		try {
			String arrayProp = prop + "Array";
			String noT = null;
			if (prop.startsWith("t")) {
				noT = prop.substring(1);
				noT = noT.substring(0, 1).toLowerCase() + noT.substring(1);
			}
			BeanInfo bi = Introspector.getBeanInfo(icl);
			PropertyDescriptor[] pd = bi.getPropertyDescriptors();
			for (int i = 0; i < pd.length; i++) {
				if (pd[i].getName().equals(prop)
						|| pd[i].getName().equals(arrayProp))
					return true;
				else if (noT != null && pd[i].getName().equals(noT))
					return true;
				else if (hasProperty(prop, pd[i].getPropertyType(), checked)) // check
					// his
					// children
					return true;
			}

		} catch (Exception x) {
		}
		prop = prop.substring(0, 1).toUpperCase() + prop.substring(1); // if
		// it
		// follows
		// camel
		// notation
		return hasProperty(prop, icl, checked);
	}

	/**
	 * Writes target/<simple name>_sample.xml, e.g. /out/PurchaseOrderDocument_sample.xml for
	 * po.PurchaseOrderDocument, and returns that path; the jar loader set by
	 * getMainStandaloneClass must still be the context loader, since the Factory is loaded through
	 * it.
	 */
	public String generateXML(String target, String mainClass) throws Exception {
		// The null check sits before the try, so no loader restore happens for a null name.
		if (mainClass == null)
			return null;
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			// The XMLBeans-generated nested Factory has a static newInstance; invoking it with no
			// arguments gives an empty document.
			Class fact = cl.loadClass(mainClass + "$Factory");
			Method create = fact.getMethod("newInstance", (Class[]) null);
			Object rootDoc = create.invoke(null, (Object[]) null);
			Method[] all = rootDoc.getClass().getMethods();
			Object jaxb = null;
			// getMethods returns methods in no fixed order, so when a document has several addNew
			// methods the one used for the root element is not fixed.
			for (int i = 0; i < all.length; i++) {
				if (all[i].getName().startsWith("addNew")) {
					jaxb = all[i].invoke(rootDoc, (Object[]) null);
					break;
				}
			}
			String xmlName = mainClass;
			int dot = mainClass.lastIndexOf(".");
			xmlName = mainClass.substring(dot + 1);
			xmlName = target + File.separator + xmlName + "_sample.xml";
			timestamp = System.currentTimeMillis();
			// The package prefix with its trailing dot, e.g. po., goes in as implPkg, and the
			// empty path and new maps start a fresh walk.
			fill(jaxb, mainClass.substring(0, dot + 1), "", new HashMap(),
					new HashMap());
			// Written as UTF-8 to match the declaration printed first; the document's toString
			// supplies the XML body.
			PrintWriter out = new PrintWriter(new BufferedWriter(
					new FileWriter(xmlName, Charset.forName("UTF-8"))));
			out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			out.print(rootDoc.toString());
			out.close();
			return xmlName;
		} finally {
			// Whatever loader is current is taken as the jar loader and replaced by
			// initialClassLoader, whether or not the method failed.
			ClassLoader jar = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(initialClassLoader);
			// and closes that jar loader, releasing the jar
			if (jar instanceof URLClassLoader && jar.getParent() == initialClassLoader)
				((URLClassLoader) jar).close();
		}
	}

	/**
	 * Returns a ready value for types not built with addNew: empty collections (Set and Collection
	 * both get a HashSet), the current calendar or date, a QName, a GDuration with fraction 1, or
	 * a fixed enum value for three schema types. Other org.apache.xmlbeans types use their
	 * no-argument constructor, whose failure reaches fill's catch; null tells fill to create the
	 * child with addNew.
	 */
	Object getXmlbeansValue(Class ret) throws Exception {
		String retName = ret.getName();
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (retName.equals("java.util.List")) {
			return new ArrayList();
		} else if (retName.equals("java.util.Map")) {
			return new HashMap();
		} else if (retName.equals("java.util.Set")) {
			return new HashSet();
		} else if (retName.equals("java.util.Collection")) {
			return new HashSet();
		} else if (retName.equals("java.util.Calendar")) {
			return Calendar.getInstance();
		} else if (retName.equals("javax.xml.namespace.QName")) {
			return new QName("");
		} else if (retName.startsWith("org.apache.xmlbeans.")) {
			String name = retName.substring(retName.lastIndexOf(".") + 1);
			if ("GDuration".equals(name)) {
				GDurationBuilder gdb = new GDurationBuilder();
				gdb.setFraction(new BigDecimal(1));
				return gdb.toGDuration();
			} else if ("GDate".equals(name)) {
				return new GDate(new Date());
			} else if ("XmlCalendar".equals(name))
				return new XmlCalendar(new Date());
			else
				// enums, do some other way

				return ret.newInstance();
		} else if (retName.startsWith("org.xmlsoap.schemas.")) {
			// forString looks up the generated enum constant by its schema value.
			if (retName
					.equals("org.xmlsoap.schemas.ws.x2003.x03.businessProcess.TBoolean$Enum")) {
				Class[] pars = { String.class };
				Object[] args = { "yes" };
				return cl
						.loadClass(
								"org.xmlsoap.schemas.ws.x2003.x03.businessProcess.TBoolean$Enum")
						.getMethod("forString", pars).invoke(null, args);
			} else if (retName
					.equals("org.xmlsoap.schemas.ws.x2003.x03.businessProcess.TRoles$Enum")) {
				Class[] pars = { String.class };
				Object[] args = { "myRole" };
				return cl
						.loadClass(
								"org.xmlsoap.schemas.ws.x2003.x03.businessProcess.TRoles$Enum")
						.getMethod("forString", pars).invoke(null, args);
			} else if (retName
					.equals("org.xmlsoap.schemas.ws.x2003.x03.businessProcess.TCorrelationWithPattern$Pattern$Enum")) {
				Class[] pars = { String.class };
				Object[] args = { "in" };
				return cl
						.loadClass(
								"org.xmlsoap.schemas.ws.x2003.x03.businessProcess.TCorrelationWithPattern$Pattern$Enum")
						.getMethod("forString", pars).invoke(null, args);
			}
			return null;
		} else
			return null;
	}

	private void fill(Object obj, String implPkg, String path, Map didit,
			Map filled) throws Exception {
		// generatedNodes counts fill calls over the instance's life and is not reset between
		// documents.
		generatedNodes++;
		long localNode = generatedNodes;

		BeanInfo bi = Introspector.getBeanInfo(obj.getClass());
		PropertyDescriptor[] pd = bi.getPropertyDescriptors();
		// The first implemented interface stands for the generated schema type; only properties it
		// declares are filled, which leaves out any the implementation class adds.
		Class intfCl = obj.getClass().getInterfaces()[0];
		BeanInfo intfBi = Introspector.getBeanInfo(intfCl);
		PropertyDescriptor[] intfPd = intfBi.getPropertyDescriptors();
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		Object[] pars = new Object[1];
		String lastPname = null;
		boolean didSet = false;
		for (int i = 0; i < pd.length; i++) {
			Method met = pd[i].getWriteMethod();
			Method rm = pd[i].getReadMethod();
			String pname = pd[i].getName();
			// Only read-write properties are filled; read-only ones have no setter to call.
			if (met != null && rm != null) {
				// check if it is from the interface list
				boolean found = false;
				for (int j = 0; j < intfPd.length; j++) {
					if (intfPd[j].getName().equals(pname)) {
						found = true;
						break;
					}
				}// for j
				if (!found)
					continue;
				// indexOf must exceed 0, so a name matching only the first segment is missed once:
				// with path /dimension/network, property dimension still gets
				// /dimension/network/dimension, and only below that does endsWith stop it.
				if (path.endsWith("/" + pname)
						|| path.indexOf("/" + pname + "/") > 0) { // this
					// prevents
					// property
					// infinite
					// looping;i.e.
					// /dimension/network/framework/dimension
					continue;
				}
				String newPath = path + "/" + pname;
				// didit is shared by the whole walk, so each path is filled at most once even when
				// reached again.
				if (didit.get(newPath) != null)
					continue;
				didit.put(newPath, "");

				Class ret = rm.getReturnType();
				// filled maps a type name to the first value made for it so later properties reuse
				// it; the key is the declared return type, read before an array is reduced to its
				// component.
				pars[0] = filled.get(ret.getName());

				if (ret.isArray()) {
					ret = ret.getComponentType();
					if (!ReflectUtility.isPrimitive(ret)) {
						try {
							// reuse a value already made for this type
							if (pars[0] == null) {
								pars[0] = getXmlbeansValue(ret);
								if (pars[0] != null)
									filled.put(ret.getName(), pars[0]);
							}
							if (pars[0] != null) {
								// Two equal elements make the sample show repetition.
								Object array = Array.newInstance(ret, 2);
								Array.set(array, 0, pars[0]);
								Array.set(array, 1, pars[0]);
								pars[0] = array;
								met.invoke(obj, pars);
								timestamp = System.currentTimeMillis();
							} else {
								// setItemArray gives Item, so addNewItem appends one element; the
								// recursive fill completes it before a second, empty element is
								// appended.
								String sn = met.getName();
								int arr = sn.lastIndexOf("Array");
								sn = sn.substring(3, arr);
								met = obj.getClass().getMethod(
										"addNew" + sn, (Class[]) null);
								pars[0] = met.invoke(obj, (Object[]) null);
								timestamp = System.currentTimeMillis();
								filled.put(ret.getName(), pars[0]);
								fill(pars[0], implPkg, newPath, didit, filled);
								// add a second element
								met.invoke(obj, (Object[]) null);
								timestamp = System.currentTimeMillis();
							}
							didSet = true;

						} catch (Throwable e) {
							Throwable x = e;
							x.printStackTrace();
							if (x instanceof InvocationTargetException)
								x = ((InvocationTargetException) x)
										.getCause();
							System.err.println("ADD-ARRAY -FAILED on "
									+ obj.getClass() + "->" + met + " " + x);
						}
					} else {// Array of primitive type
						// getDummyValue is asked once per type name and its value is reused for
						// later properties of that type.
						if (pars[0] == null) {
							pars[0] = getDummyValue(ret);
							filled.put(ret.getName(), pars[0]);
						}
						Object array = Array.newInstance(ret, 2);
						Array.set(array, 0, pars[0]);
						Array.set(array, 1, pars[0]);
						pars[0] = array;
						try {
							met.invoke(obj, pars);
							timestamp = System.currentTimeMillis();
							didSet = true;
						} catch (Throwable x) {
							if (x instanceof InvocationTargetException)
								x = ((InvocationTargetException) x)
										.getCause();
							System.err.println("SET-ARRAY-FAILED on " + newPath
									+ " (" + obj.getClass() + ") ->" + met
									+ ":" + pars[0] + " retcl:" + ret);
						}
					}

				} else
				// non array
				{
					if (!ReflectUtility.isPrimitive(ret)) {
						// setShipTo becomes ShipTo, so a child would be made with addNewShipTo.
						String sn = met.getName();
						sn = sn.substring(3);
						try {
							// reuse a value already made for this type
							if (pars[0] == null) {
								pars[0] = getXmlbeansValue(ret);
								if (pars[0] != null)
									filled.put(ret.getName(), pars[0]);
							}
							if (pars[0] != null)// object or GDuration, e.g.
							{
								met.invoke(obj, pars);
								timestamp = System.currentTimeMillis();
							} else {
								// Types with no ready value fall back to addNew, and the new child
								// is filled recursively under newPath.
								met = obj.getClass().getMethod(
										"addNew" + sn, (Class[]) null);
								pars[0] = met.invoke(obj, (Object[]) null);
								timestamp = System.currentTimeMillis();
								filled.put(ret.getName(), pars[0]);
								fill(pars[0], implPkg, newPath, didit, filled);
							}
							didSet = true;
						} catch (Throwable e) {
							Throwable x = e;
							if (x instanceof InvocationTargetException)
								x = ((InvocationTargetException) x)
										.getCause();
							System.err.println("ADD-FAILED on " + newPath
									+ " (" + obj.getClass() + ") ->" + met
									+ " " + x);
						}
					}// end of non array, non-primitive
					else {// non array, primitive
						// Types that ReflectUtility.isPrimitive accepts are set directly with a
						// dummy value and never recursed into.
						if (pars[0] == null) {
							pars[0] = getDummyValue(ret);
							filled.put(ret.getName(), pars[0]);
						}
						try {
							met.invoke(obj, pars);
							timestamp = System.currentTimeMillis();
							didSet = true;
						} catch (Throwable x) {
							if (x instanceof InvocationTargetException)
								x = ((InvocationTargetException) x)
										.getCause();
							System.err.println("SET-FAILED on " + newPath
									+ " (" + obj.getClass() + ") ->" + pname
									+ ":" + pars[0] + " retcl:" + ret);
						}
					}// else-non array, primitive
				}
				lastPname = pname;
			}
		}// for
	}

}
