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

/***
 *  Generated JAXB classes via xmlbeans SchemaCompiler.compile
 ***/
public class JAXBXmlbeans extends JAXB {

	ClassLoader initialClassLoader;
	boolean standalone = false;
	long generatedNodes = 0;
	long timestamp = 0;
	
	boolean debug = true;
	
	JAXBXmlbeans() {
		// Any value of the property, even an empty one, enables standalone mode.
		standalone = (System.getProperty("zenvizo.standalone.jaxb") != null);
	}
	public static void main (String[] args) throws Exception {
		execute(args);
	}
	
	public static String execute(String[] args) throws Exception {
		return JAXB.main(args, new JAXBXmlbeans());
	}
	
	/***
	 *  Msgs on E if true
	 **/
	public void setDebug(boolean how){
		debug = how;
	}
	
	/***
	 *  Msgs on E if true
	 **/
	public boolean getDebug(){
		return debug;
	}
	
	/***
	 *  Compare schema mod time to jar (containing previously generated classes)
	 *  If too old or non existing, needs generation 
	 **/
	@Override
	public boolean needsClassGeneration (String schema, String pkgDir) {
		File sf = new File(schema);
		File jar = new File(pkgDir+".jar");
		// A missing file reports lastModified 0, so a missing jar always triggers generation, even
		// when the schema itself is missing.
		return (sf.lastModified() > jar.lastModified() || !jar.exists());
	}
	
	/***
	 *  Generate jaxb beans for given schema in pkg name
	 *  Note: xmlbeans is generating all required classes into a jar
	 **/
	@Override
	public String generateBeans (String schema, String target, String pkg) throws Exception {
		if (debug) {
			System.err.println("SCHEMA:"+schema);
			System.err.println("TARGET:"+target);
			System.err.println("   PKG:"+pkg);
		}
		// Only the first package segment names the output: pkg "org.example.foo" with target "/t"
		// gives directory "/t/org" and jar "/t/org.jar". A package starting with "." is kept
		// whole.
		String pkgDir = pkg;
		int point = pkgDir.indexOf(".");
		if (point > 0) 
			pkgDir = pkgDir.substring(0, point);
		String pack = pkgDir;
		
		pkgDir = target+File.separator+pkgDir;
		String intf = target+File.separator+pkg;
		intf = intf.replace('.', File.separatorChar);
		String configuration = null;
		
		// With a null schema nothing is compiled and the main class is read from the jar left by
		// an earlier run.
		if (schema != null) {
			//generate in target dir 
			FileUtility.RemoveDirectory(pkgDir, false);
			File classes = new File(pkgDir);
			classes.mkdir();		
			//----build xmlbeans jar
			
			// Prepare outdir and jarfile
			File jarfile = new File(pkgDir+".jar");
	
			// Prepare classpath
			File[] classpath = CodeGenUtil.systemClasspath();	    	
			// Prepare xsd input 
			File[] xsdFiles = new File[1];
			xsdFiles[0] = new java.io.File(schema);
	
			// Error listener
			boolean verbose = false;
			XmlErrorPrinter err = new XmlErrorPrinter(verbose, null);
	
			// Prepare the parameters
			SchemaCompiler.Parameters params = new SchemaCompiler.Parameters();
			params.setXsdFiles(xsdFiles);
			params.setClasspath(classpath);
			if (!standalone) {
				// Replaces the system classpath set just above, so outside standalone mode only
				// Utility.buildClassPath() is used.
				params.setClasspath(buildClassPath());
			}
			params.setOutputJar(jarfile);
			params.setSrcDir(classes);
			params.setClassesDir(classes);
			params.setDownload(true); 
										// "true" means should resolve imports.
	
			// Messaging
			if (debug) {
				params.setQuiet(false); 		// true means show minimum information
				params.setVerbose(true); 	// true means show maximum information
			} else {
				params.setQuiet(true); 		// true means show minimum information
			}
			if (!standalone) {
				// Outside standalone mode the javac tool comes from the directory named by the
				// javac.home system property.
				params.setCompiler(System.getProperty("javac.home") + File.separator + "javac");
			}
	
			// Multiple definitions are tolerated for no-namespace components and for the schema's
			// own targetNamespace, read from the root element of a .xsd file.
			HashSet mdefNamespaces = new java.util.HashSet();
			mdefNamespaces.add("##local");
			if (schema.endsWith(".xsd")) {
				NDList schemaDoc = (NDList) (new XMLJava()).convert(FileContent.getContent(schema));
				String ns = schemaDoc.getProperty("targetNamespace");
				if (ns != null)
					mdefNamespaces.add(ns);
			}
			params.setMdefNamespaces(mdefNamespaces);
			// Unique particle attribution and particle valid restriction checks are off, so
			// schemas breaking these rules still compile.
			params.setNoUpa(true);
			params.setNoPvr(true);
			params.setNoVDoc(true);
			params.setNoAnn(true);
			params.setErrorListener(err);
			params.setBaseDir(classes);
			// Lets the compiler use as much heap as this JVM may use.
			params.setMemoryMaximumSize(Long.toString(Runtime.getRuntime().maxMemory()));
			 if (debug) {
				 JavaXML conv = new JavaXML("params");
				 conv.setFormat("generate-all=true");
				 conv.setFormat("class-comments=false");
				 conv.setFormat("inden=1");
				 System.err.println("Params:"+conv.convert(params));
			 }
	
			// Run the compiler!!! A schema that does not compile must not leave an older jar read.
			if (!SchemaCompiler.compile(params))
				throw new Exception("Schema " + schema + " does not compile");
			System.gc();// early
		}
		
		return getMainStandaloneClass(pkgDir); 
	}
	
	
	/***
	 *  buildClassPath
	 * Utility.buildClassPath() split by File.pathSeparator into files
	 *  @return buildClassPath
	 **/
	private File[] buildClassPath() {
	    String s = Utility.buildClassPath();
	    
	    List cp = new ArrayList();
	    // An empty classpath string yields one File with an empty path.
	    String systemcp[] = s.split(File.pathSeparator);
	    for (int i=0; i < systemcp.length; i++) {
	    	cp.add(new File(systemcp[i]));
	    }
	    
	    return (File[]) cp.toArray(new java.io.File[cp.size()]);
	}
	
	/***
	 *  Get JAXB main class from the list
	 **/
	private String getMainInnerClass(String pkgDir) throws Exception {
		List sources = JarUtility.ListJar(pkgDir+".jar");
		int sz = sources.size();
		
		String source = null;
		String sysImpl = "/impl/" ;
		String sysSchema = "schema/";
		Map classes = new HashMap();
		int docLen = "Document".length();
		for (int i=0; i < sz; i++) {
			source = (String) sources.get(i);
			// theClass : theClassImpl.class theClassImpl(Document).class
			if (source.endsWith(".class") 
					&& source.indexOf(sysImpl)<=0 
					&& source.indexOf(sysSchema)==-1
					)  {
				// /impl/ to get first level classes only
				// org/apache/xmlbeans/impl/jam/xml/XmlOutput.class
				int idx = source.lastIndexOf(".");
				source = source.substring(0, idx).replace('/', '.');
				idx = source.lastIndexOf(".");
				if (source.endsWith("Document")) {
					if (debug) System.err.println("\tsource ok :<"+source+">");
					String intf = source.substring(idx+1, source.length()-docLen);

					// Only a Document whose nested interface, e.g. "a/b/FooDocument$Foo.class", is
					// in the jar is kept, mapped to that nested class name.
					String isf = source.replace('.','/') + "$" + intf + ".class";
					if (sources.contains(isf)) {
						classes.put(source, source+ "$"+intf);
					}
				}
			}
		}

		initialClassLoader = Thread.currentThread().getContextClassLoader();		
		File jarFile = new File(pkgDir+".jar");
		URL url = new URL("file", null, jarFile.getAbsolutePath().replace(File.separatorChar, '/'));
		URL []urls = new URL[]{url};
	    	
		ClassLoader cl =
			new URLClassLoader(urls, initialClassLoader);
		
		// On success this loader stays installed; initialClassLoader is restored only when an
		// exception is rethrown.
		Thread.currentThread().setContextClassLoader(cl);
		String mainClass = null;
		try {
			Iterator it = classes.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry ent = (Map.Entry) it.next();
				String intfName = (String) ent.getValue();
				int dot = intfName.lastIndexOf("$");
				String prop = intfName.substring(dot+1);
				prop = prop.substring(0,1).toLowerCase() + prop.substring(1);
				String arrayProp = prop + "Array";
				// sequences 
				boolean noMain = false;
				Iterator cit = classes.entrySet().iterator();
				while (cit.hasNext()) {
					Map.Entry cent = (Map.Entry) cit.next();
					Class icl = cl.loadClass((String)cent.getValue());
					BeanInfo bi = Introspector.getBeanInfo(icl);
					PropertyDescriptor[] pd = bi.getPropertyDescriptors();
					for (int i=0; i < pd.length; i++) {
						if (pd[i].getName().equals(prop) 
							|| pd[i].getName().equals(arrayProp)) {
							noMain = true;
							break;
						}
					}
					if (noMain) break;
				}
				if (!noMain) {
					mainClass = (String)ent.getKey();
					break;
				}
			}
		} catch (Exception x) {
			x.printStackTrace();
			
			Thread.currentThread().setContextClassLoader(initialClassLoader);
			throw x;			
		}
		if (debug) System.err.println("MAIN1:"+mainClass);
		return mainClass; 
	}
	
	/*
	 * When multiple Document classes are in the schema,
	 * relative order is ambiguous; choose as "main" class
	 * the one that is not a member of any other class by its name
	 * or its array EX:
	 *   either theNameArray or theName 
	 *   
	 *  @return MainStandAloneClass
	 */
	private String getMainStandaloneClass(String pkgDir) throws Exception {
	    	
		
		List sources = JarUtility.ListJar(pkgDir+".jar");
		int sz = sources.size();

		initialClassLoader = Thread.currentThread().getContextClassLoader();		
		File jarFile = new File(pkgDir+".jar");
		URL url = new URL("file", null, jarFile.getAbsolutePath().replace(File.separatorChar, '/'));
		
		URL []urls = new URL[]{url};
        ClassLoader cl = new URLClassLoader(urls, initialClassLoader);
        // The jar loader stays installed as context class loader after this returns; generateXML
        // loads the generated types through it and restores initialClassLoader in its finally
        // block. When this throws, initialClassLoader is restored and the jar loader closed here.
        Thread.currentThread().setContextClassLoader(cl);
        try {
        
		String source = null;
		String sysImpl = "/impl/" ;
		String sysSchema = "schema/";
		HashMap classes = new HashMap();
		int docLen = "Document".length();
		ArrayList mainBean = new ArrayList();
		ArrayList mainClass = new ArrayList();
		for (int i=0; i < sz; i++) {
			source = (String) sources.get(i);

			// theClass : theClassImpl.class theClassImpl(Document).class
			if (source.endsWith(".class") 
					&& source.indexOf(sysImpl)<=0 
					&& source.indexOf(sysSchema)==-1
					)  {
				// /impl/ to get first level classes only
				// org/apache/xmlbeans/impl/jam/xml/XmlOutput.class
				if (debug) System.err.println(i+" class:<"+source+">");
				int idx = source.lastIndexOf(".");
				// "a/b/FooDocument.class" becomes "a.b.FooDocument".
				source = source.substring(0, idx).replace('/', '.');
				idx = source.lastIndexOf(".");
				
				if (source.endsWith("Document")) {

					Class icl = cl.loadClass(source);
					BeanInfo bi = Introspector.getBeanInfo(icl);
					PropertyDescriptor[] pd = bi.getPropertyDescriptors();
					// The first property descriptor is taken as the root element type; documents
					// without properties, or whose first property is a java.* or primitive type, are not
					// candidates.
					if (pd.length == 0) continue;
					if (pd[0].getPropertyType().getName().startsWith("java.") || pd[0].getPropertyType().isPrimitive()) continue;
					
					if (debug) System.err.println(i+" source:<"+source+">");
					classes.put(source, pd[0].getPropertyType());
					Class intf = pd[0].getPropertyType();
					String intfName = intf.getName();
					// The element name comes from the property type: "a.b.FooDocument$Foo" gives
					// "Foo", "a.b.FooDocument$Foo$Bar" still gives "Foo", and a top-level
					// "a.b.Foo" gives "Foo". The first letter is then lower-cased to match bean
					// property names.
					int dot = intfName.indexOf("$");
					int end = -1;
					if (dot == -1)
						dot = intfName.lastIndexOf(".");
					else {
						end = intfName.indexOf("$", dot+1);
					}
					String prop = null;
					if (end != -1) prop = intfName.substring(dot+1, end);
					else prop = intfName.substring(dot+1);
					prop = prop.substring(0,1).toLowerCase() + prop.substring(1);
					String arrayProp = prop + "Array";
					// sequences 
					boolean noMain = false;
					// A Document counts as main only if no other first-level class in the jar,
					// factories and the type system holder (whose "name" is no element) excluded, has
					// a property named after its element; the first such Document in jar order is
					// returned.
					for (int j=0; j < sz; j++) {
						String src = (String) sources.get(j);
						if (src.endsWith(".class") 
								&& src.indexOf(sysImpl)<=0 
								&& src.indexOf(sysSchema)==-1
								&& src.indexOf("$Factory")<=0
								&& !src.startsWith("org/apache/xmlbeans/metadata/")
					)  {
							idx = src.lastIndexOf(".");
							src = src.substring(0, idx).replace('/', '.');
							Class toCheck = cl.loadClass(src);
							if (toCheck.equals(icl))
								continue;
							
							noMain = hasProperty(prop, toCheck, new ArrayList());
							if (noMain)
								break;
						}
					}
					if (!noMain) {
						mainClass.add(source);
						mainBean.add(pd[0].getPropertyType());
					}
				}
			}
		}
		if (debug) System.err.println("MAIN2:"+mainClass);
		if (!mainClass.isEmpty()) return (String) mainClass.get(0);
		
		// Fallback when no Document passed the first test: the element name is now cut at the last
		// "$", so "a.b.FooDocument$Foo$Bar" is tested as "Bar".
		Iterator it = classes.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry ent = (Map.Entry) it.next();
			Class intf = (Class) ent.getValue();
			String intfName = intf.getName();
			int dot = intfName.lastIndexOf("$");
		
			if (dot == -1) 
				dot = intfName.lastIndexOf(".");

			String prop = intfName.substring(dot+1);
			prop = prop.substring(0,1).toLowerCase() + prop.substring(1);
			String arrayProp = prop + "Array";
			// sequences 
			boolean noMain = false;
			for (int j=0; j < sz; j++) {
				source = (String) sources.get(j);
				if (source.endsWith(".class") 
					&& source.indexOf(sysImpl)<=0 
					&& source.indexOf(sysSchema)==-1
					&& source.indexOf("$Factory")<=0
					&& !source.startsWith("org/apache/xmlbeans/metadata/")
					)  {
					int idx = source.lastIndexOf(".");
					source = source.substring(0, idx).replace('/', '.');
					Class icl = cl.loadClass(source);
					if (icl.equals(ent.getValue()))
						continue;
					
					noMain = hasProperty(prop, icl, new ArrayList());
					if (noMain)
						break;
				}
			}
			if (!noMain) {
				mainClass.add(ent.getKey());
				mainBean.add(((Class)ent.getValue()).getName());
			}
		}
		if (debug) System.err.println("MAIN-BEAN "+mainBean+ " MAIN-CLASS "+mainClass);
		
		// TODO select a more specific one
		if (debug) System.err.println("MAIN:"+mainClass);
		// Throws IndexOutOfBoundsException when neither pass found a candidate.
		return (String)mainClass.get(0); 
        } catch (Exception x) {
        	Thread.currentThread().setContextClassLoader(initialClassLoader);
        	((URLClassLoader) cl).close();
        	throw x;
        }
	}
	
	
	// Need to filter infinite recursion: prop can be reused 
	boolean hasProperty(String prop, Class icl, List checked) {
		// Java types and arrays are never searched, and a type already searched for the name (kept
		// in checked) stops the search, so cycles between generated types cannot recurse forever.
		if (icl.getName().startsWith("java.") 
			|| icl.isArray()
			|| checked.contains(icl.getName() + " " + prop))
			return false;
		
		checked.add(icl.getName() + " " + prop);
		try {
			String arrayProp = prop + "Array";
			String noT = null;
			// A leading "t" is also tried stripped and lower-cased, so "tRole" matches a property
			// named "role". Any name starting with t gets this, e.g. "task" also matches "ask".
			if (prop.startsWith("t")) {
				noT = prop.substring(1);
				noT = noT.substring(0,1).toLowerCase() + noT.substring(1);
			}
			BeanInfo bi = Introspector.getBeanInfo(icl);
			PropertyDescriptor[] pd = bi.getPropertyDescriptors();
			for (int i=0; i < pd.length; i++) {
				if (pd[i].getName().equals(prop) 
						|| pd[i].getName().equals(arrayProp))
						return true;
				else if (noT != null && pd[i].getName().equals(noT))
						return true;
				
				if (hasProperty(prop, pd[i].getPropertyType(), checked))
					return true;
			}
		} catch (Exception x) {}
		
		prop = prop.substring(0,1).toUpperCase() + prop.substring(1);
		
		// Retries the same class with the first letter upper-cased, e.g. "foo" becomes "Foo".
		// Every type searched for each spelling is kept in checked, so the next retry finds this type
		// and "Foo" already there and returns false, which ends the recursion.
		return hasProperty(prop, icl, checked);
	}

	/***
	 *  Generate jaxb XML to target directory
	 * 
	 * @param mainClass
	 *            Interface defining methods for java beans JAXB generated main class
	 * @param target
	 *            Where to store the output XML
	 */
	@Override
	public String generateXML (String target, String mainClass) throws Exception {
	// uses xmlbeans specifics to build an Impl instance
	
	if (mainClass == null) return null;
		
	try {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		// Uses the context class loader set by getMainStandaloneClass, so this must follow
		// generateBeans on the same instance; initialClassLoader is null until that has run.
		Class fact = cl.loadClass(mainClass+"$Factory");
		Method create = fact.getMethod("newInstance", (Class[]) null);
		// An empty document; the first public addNew method found on it creates the root element
		// that fill populates. getMethods returns methods in no particular order.
		Object rootDoc = create.invoke(null, (Object[]) null);// Document
		
		Method[] all = rootDoc.getClass().getMethods();
		Object jaxb = null;
		// theNameArray, addNewTheName, setTheNameArray, getTheNameArray, 
		for (int i=0; i < all.length; i++) {
			if (all[i].getName().startsWith("addNew")) {
				jaxb = all[i].invoke(rootDoc, (Object[])null);
				break;
			}
		}
		String xmlName = mainClass;
		int dot = mainClass.lastIndexOf(".");
		xmlName = mainClass.substring(dot+1);
		// "a.b.FooDocument" with target "/t" gives "/t/FooDocument_sample.xml".
		xmlName = target + File.separator+xmlName+"_sample.xml";
		// timestamp is refreshed at each successful change to the tree.
		timestamp = System.currentTimeMillis();
		fill(jaxb, mainClass.substring(0, dot+1), "", new HashMap(), new HashMap());

		PrintWriter out = new PrintWriter(
				new BufferedWriter(new FileWriter(xmlName, Charset.forName("UTF-8"))));
		
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.print(rootDoc.toString());
		out.close();
		return xmlName;
	} finally {
		// The jar loader that getMainStandaloneClass installed is closed, releasing the jar.
		ClassLoader jar = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(initialClassLoader);
		if (jar instanceof URLClassLoader && jar.getParent() == initialClassLoader)
			((URLClassLoader) jar).close();
	}
}
	
	/***
	 *  Select a new instance based on return type
	 * @param ret property type
	 * @return a sample value, or null if none is known
	 */
	Object getXmlbeansValue(Class ret) throws Exception {
		String retName = ret.getName();
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (retName.equals("java.util.List")) 
		    return new ArrayList();
		else if (retName.equals("java.util.Map")) 
		    return new HashMap();
		else if (retName.equals("java.util.Set")) 
		    return new HashSet();
		else if (retName.equals("java.util.Collection")) 
		    return new HashSet();
		else if (retName.equals("java.util.Calendar")) 
		    return Calendar.getInstance();
		else if (retName.equals("javax.xml.namespace.QName")) 
		    return new QName("");
		else if (retName.startsWith("org.apache.xmlbeans.")) {
			String name = retName.substring(retName.lastIndexOf(".") + 1);
			if ("GDuration".equals(name)) {
				GDurationBuilder gdb = new GDurationBuilder();
				gdb.setFraction(new BigDecimal(1));
				return gdb.toGDuration();
			} else if ("GDate".equals(name)) {
				return new GDate(new Date());
			} else if ("XmlCalendar".equals(name)) {
				return new XmlCalendar(new Date());
			}
			// Other XMLBeans types are instantiated directly; interfaces and abstract classes
			// throw here, which fill catches.
			return ret.newInstance();
		} else if (retName.startsWith("org.xmlsoap.schemas.")) {
			if (retName.equals("org.xmlsoap.schemas.ws.x2003.x03.businessProcess.TBoolean$Enum")) {
				Class[] pars = new Class[] {String.class};
				Object[] args = new Object[] {"yes"};
				return cl.loadClass("org.xmlsoap.schemas.ws.x2003.x03.businessProcess.TBoolean$Enum").getMethod("forString",pars).invoke(null,args);
			} else if (retName.equals("org.xmlsoap.schemas.ws.x2003.x03.businessProcess.TRoles$Enum")) {
				Class[] pars = new Class[] {String.class};
				Object[] args = new Object[] {"myRole"};
				return cl.loadClass("org.xmlsoap.schemas.ws.x2003.x03.businessProcess.TRoles$Enum").getMethod("forString",pars).invoke(null,args);
			} else if (retName.equals("org.xmlsoap.schemas.ws.x2003.x03.businessProcess.TCorrelationWithPattern$Pattern$Enum")) {
				Class[] pars = new Class[] {String.class};
				Object[] args = new Object[] {"in"};
				return cl.loadClass("org.xmlsoap.schemas.ws.x2003.x03.businessProcess.TCorrelationWithPattern$Pattern$Enum").getMethod("forString",pars).invoke(null,args);
			}
		}
		
		return null;
	}
	
	/**
	 * Recursively gives every settable interface property of obj a sample value: simple types a
	 * dummy, arrays two elements, complex types a child made by addNew and filled in turn. didit
	 * holds each property path already handled; filled maps a type name to the first value made
	 * for it, reused for every later property of that type.
	 */
	private void fill(Object obj, String implPkg, String path, Map didit, Map filled) throws Exception {
		generatedNodes++;
		long localNode = generatedNodes;
		// TODO use properties for simple types
		// but implementation has none for abstract classes
		// and name of implementation class is unknown
		// possible to add fields inheriting from interface
		BeanInfo bi = Introspector.getBeanInfo(obj.getClass(), java.beans.Introspector.USE_ALL_BEANINFO);
		PropertyDescriptor[] pd = bi.getPropertyDescriptors();
		
		Class[] allIntf = obj.getClass().getInterfaces();
		if (allIntf.length == 0)
			return;
		
		// Only properties that a directly implemented interface or its direct superinterface
		// exposes with getter and setter are filled; properties of the implementation class alone
		// are skipped.
		String[] intfProp = getClassIntfProperties(obj.getClass(),null);
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		Object [] pars =  new Object[1];		
		String lastPname = null;
		boolean didSet = false;
		for (int i=0;i<pd.length;i++) {
			Method met = pd[i].getWriteMethod();
			Method rm = pd[i].getReadMethod();
			String pname = pd[i].getName();
			if (met == null || rm == null)
				continue;
			// filter on interface properties
			boolean found = false;
			for (int j=0; j < intfProp.length; j++) {
				if (intfProp[j].equals(pname)) {// found in interface
					found = true;
					break;
				}
			}
			// stop recursion
			if (!found 
				|| path.endsWith("/"+pname) 
				|| path.indexOf("/"+pname+"/")>0) 
				continue;
			
			// TODO records get(int) that fit with list
			// and possibly other indexed getter; but 
			// Desc shows only obj[] getter and setter
			
			String newPath = path+"/"+pname;
			
			// FaultHandlersArray FaultHandler
			if (didit.get(newPath) != null) // stop
				continue;
			
			didit.put(newPath, "");
			Class ret =	rm.getReturnType();
			pars[0] = filled.get(ret.getName());
			
			if (ret.isArray()) {
				ret = ret.getComponentType();
				if (!ReflectUtility.isPrimitive(ret)) {
					try {
						if (pars[0] == null) {
							pars[0] = getXmlbeansValue(ret);
							if (pars[0] != null)
								filled.put( ret.getName(), pars[0]);
						}
						if (pars[0] != null) {
							// create a two element array; 
							// do not fill complex type as it would require special handling
							Object array = Array.newInstance(ret, 2);
							Array.set(array, 0, pars[0]);
							Array.set(array, 1, pars[0]);
							pars[0] = array;
							met.invoke(obj, pars);
							timestamp = System.currentTimeMillis();
						} else {
							// getArray for the returned-array-type
							// when custom created list type, ret is custom and 
							// not realType
							String sn =met.getName();
							int arr = sn.lastIndexOf("Array");
							// "setFooArray" gives "Foo", so addNewFoo creates the first element,
							// which is then filled recursively.
							sn = sn.substring(3, arr);
	
							met = obj.getClass().getMethod("addNew" + sn, (Class[])null);
							pars[0] = met.invoke(obj, (Object[])null);
							timestamp = System.currentTimeMillis();
							filled.put( ret.getName(), pars[0]);
	
							fill(pars[0], implPkg, newPath, didit, filled);
							// A second addNew call appends another, unfilled element.
							met.invoke(obj, (Object[])null);
							timestamp = System.currentTimeMillis();
						}
						didSet = true;
					} catch (Throwable e) {
						Throwable x = e;
						x.printStackTrace();
						if ( x instanceof InvocationTargetException )
							x = ((InvocationTargetException)x).getCause();
		
						System.err.println("ADD-ARRAY -FAILED on "+obj.getClass() + "->"+met+" "+x);
					}
				} else {
					if (pars[0] == null) {
						pars[0] = getDummyValue(ret);
						filled.put( ret.getName(), pars[0]);
					}
					// make a two elements ...
					Object array = Array.newInstance(ret, 2);
					Array.set(array, 0, pars[0]);
					Array.set(array, 1, pars[0]);
					pars[0] = array;
					try {
						met.invoke(obj, pars);
						timestamp = System.currentTimeMillis();
						didSet = true;
	
					} catch (Throwable e) {
						Throwable x = e;
						if ( x instanceof InvocationTargetException )
							x = ((InvocationTargetException)x).getCause();
						
						//TODO: cannot handle "primitive" arrayType
						System.err.println("SET-ARRAY-FAILED on "+newPath+" ("+obj.getClass() + ") ->"+met+":"+pars[0]+" retcl:"+ret);
					}
				}
				continue;
			} 
			if (!ReflectUtility.isPrimitive(ret)) {
				String sn =met.getName();
				// "setFoo" gives "Foo" for the addNewFoo fallback below.
				sn = sn.substring(3);
				// addNewHandlers or addNewWorkflows or ...
				try {
					if (pars[0] == null){
						pars[0] = getXmlbeansValue(ret);
						if (pars[0] != null)
							filled.put( ret.getName(), pars[0]);
					}
					if (pars[0] != null) {
						met.invoke(obj, pars);
						timestamp = System.currentTimeMillis();
					} else {
						met = obj.getClass().getMethod("addNew" + sn, (Class[])null);
						pars[0] = met.invoke(obj, (Object[])null);
						timestamp = System.currentTimeMillis();
						filled.put( ret.getName(), pars[0]);
						
						fill(pars[0], implPkg, newPath, didit, filled);
					}
					didSet = true;
				} catch (Throwable e) {
					Throwable x = e;
					if ( x instanceof InvocationTargetException )
						x = ((InvocationTargetException)x).getCause();
					System.err.println("ADD-FAILED on "+newPath+" ("+obj.getClass() + ") ->"+met+" "+x);
					// try factory instance
					pars[0] = useFactory(obj, met, ret);
					if (pars[0] != null) {
						filled.put( ret.getName(), pars[0]);
						fill(pars[0], implPkg, newPath, didit, filled);
						System.err.println("\tSuccess finally on "+newPath+" ("+obj.getClass() + ") ->"+met+" "+x);	
					}
				}
				
			} else {
				if (pars[0] == null) {
					pars[0] = getDummyValue(ret);
					filled.put( ret.getName(), pars[0]);
				}
				try {
					met.invoke(obj, pars);
					timestamp = System.currentTimeMillis();
					didSet = true;
				} catch (Throwable e) {
					System.err.println("SET-FAILED on "+newPath+" ("+obj.getClass() + ") ->"+pname+":"+pars[0]+" retcl:"+ret);
				}
			}
		}
	}
	/***
	 *  Second try: set an enum value or a new factory instance
	 */
	private Object useFactory(Object obj, Method set, Class intf) {
		try {
			// Enum types get the value that forInt(1) returns.
			if (intf.getName().endsWith("$Enum")) {
				Class[] pars = new Class[]{int.class};
				Method met = intf.getMethod("forInt",pars);
				Object[] args = new Object[]{Integer.valueOf(1)};
				args[0] = met.invoke(null,args);
				set.invoke(obj, args);
				return args[0];
			} else {
				// Other types get a new instance from their nested $Factory class, passed to the
				// setter.
				Class[] member = intf.getClasses();
				for (int i=0; i < member.length; i++)
					if (member[i].getName().endsWith("$Factory")) {
						Method met = member[i].getMethod("newInstance", (Class[]) null);
						Object ret = met.invoke(null, (Object[]) null);
						Object[] args = new Object[]{ ret };
						set.invoke(obj, args);
						return ret;
					}
			}
		} catch (Exception x) {
			System.err.println("\tSecond try for "+intf.getName()+" "+x);
		}
		
		System.err.println("\tSecond try for "+intf.getName()+" failed");
		// Returns null when neither works; the caller then leaves the property unset.
		return null;
	}
	
	
	/***
	 *  Get a list of property getter interface defined properties
	 *  @param clazz implementation class (no clue available on interface names)
	 *  @param list list of properties
	 *  @return properties array
	 */
	private String[] getClassIntfProperties(Class clazz, List list) throws Exception {
		// Collects read-write property names of the directly implemented interfaces and their
		// direct superinterfaces, keeping duplicates. The loop stops at the first interface that
		// has no superinterfaces. Only the outermost call (list null) returns an array; with a
		// given list, null is returned and results go into that list.
		boolean first = false;
		if (list == null) {
			list = new ArrayList(); 
			first = true;
		}
		Class[] intfCl = clazz.getInterfaces();
		for (int i=0; i < intfCl.length; i++) {
			getIntfProperties(intfCl[i], list);
			Class[] sup = intfCl[i].getInterfaces();
			if (sup == null || sup.length == 0) break;
			
			for (int j=0; j < sup.length; j++) {
				getIntfProperties(sup[j], list);
			}
		}
		if (first)
			return (String[]) list.toArray(new String[0]);
		else return null; 
	}
	
	private void getIntfProperties(Class clazz, List list) throws Exception {
		BeanInfo bi = Introspector.getBeanInfo(clazz);
		PropertyDescriptor pd[] = bi.getPropertyDescriptors();
		for (int j=0; j < pd.length; j++) {
			if (pd[j].getWriteMethod() != null &&
					pd[j].getReadMethod() != null)
				list.add(pd[j].getName());
		}
	}
}
