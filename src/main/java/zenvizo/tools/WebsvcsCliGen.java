/*
 * Builds a client jar for a web service described by a ServiceResource. It copies the WSDL into a
 * working directory named after the service and runs AxisWSDL2Java there, then compiles the output
 * with one shared Javac5. It then loads the compiled classes to find Axis Stub subclasses and
 * records them as port components on the ServiceRef. For each endpoint interface, createAnnotated
 * writes an _Annotated copy carrying parameter and return names, and generateHolder writes a
 * result bean for methods with JAX-RPC Holder parameters; createMain writes a command-line Main
 * that calls the service. Handlers are then merged into deploy.wsdd, Axis Admin turns it into
 * client-config.wsdd, and the ServiceResource is serialized beside the classes. Finally everything
 * is jarred next to the output path and the working directory is deleted; createAnnotated and
 * createMain must run after compilation, because they load the classes compiled there.
 */
package zenvizo.tools;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.rpc.holders.Holder;

import zenvizo.connector.DelegateCon;
import zenvizo.connector.cci.XmlIndexedRecord;
import zenvizo.connector.cci.XmlNode;
import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLExtractor;
import zenvizo.convert.XMLFormatter;
import zenvizo.server.deploy.Handler;
import zenvizo.server.deploy.InitParam;
import zenvizo.server.deploy.PortComponentRef;
import zenvizo.server.deploy.ServiceRef;
import zenvizo.server.deploy.runtime.ServiceResource;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.JarUtility;
import zenvizo.util.ReflectUtility;
import zenvizo.util.URLParser;
import zenvizo.util.URLUtility;

/**
 * Creates a jar file containing all classes necessary to access to the web service.
 * The resulting jar file may also be included into the service_resource.xml datastructure.
 * 
 * this implementation calls two other tools: Axis WSDL2Java
 * from www.apache.org and Axis Admin from www.apache.org
 */
public class WebsvcsCliGen {
	/**
	 * Generate client classes and jar file
	 * @param sr Service Resource element describing the services
	 * @param path Target output directory
	 * @throws Exception if generation could not be performed
	 */
	public void generate(ServiceResource sr, String path, boolean generate) throws Exception {
		
		// A missing ServiceRef is created and attached here, so every later step can set the
		// interface, WSDL file and ports on it without null checks.
		ServiceRef sref=sr.getServiceRef();
		if (sref==null) {
			sref=new ServiceRef();
			sr.setServiceRef(sref);
		}
		
		// Only one trailing separator is stripped, so "out/" becomes "out" and the later
		// path+'/'+name joins do not double the slash.
		if (path.endsWith(File.separator) || path.endsWith("/"))
			path=path.substring(0,path.length()-1);
		
		// initialPath is the caller's directory before the service subdirectory is appended; the
		// jar is written there, outside the working directory that is deleted at the end.
		String initialPath=path; // Use this path for jar file
		
		String wsdlFile=sr.getWsdlUrl();
		// With no WSDL no stubs can be generated, so the ServiceRef only declares the generic
		// JAX-RPC Service interface and nothing is written to disk.
		if (wsdlFile==null) { // No wsdl, don't instanciate service :
			sref.setServiceInterface("javax.xml.rpc.Service");
			return;
		}
		
		// A file: URL output path is reduced to its file part by URLParser; a plain path only gets
		// its separators turned into '/'.
		if (path.startsWith("file:")) {
			URLParser up=new URLParser(path.replace(File.separatorChar,'/'));
			path=up.getFile();
		}
		else
			path=path.replace(File.separatorChar,'/');
		
		File dir=null;
			
		String loc=null;
		URL pwsdl=null;
		try {
			// The WSDL location may be a URL or a plain file path; a MalformedURLException marks a
			// path, which is rewritten as a file: URL so SaveContent can read either kind.
			pwsdl=new URL(wsdlFile);
			loc=pwsdl.getPath();
		}
		catch (MalformedURLException x) { 
			loc=wsdlFile;
			StringBuffer sb=new StringBuffer("file:");
			sb.append(wsdlFile.replace(File.separatorChar,'/'));
			pwsdl=new URL(sb.toString());			
		}
		
		// Remove path to get filename only :
		int slash=loc.lastIndexOf("/");
		if (slash!=-1)
			loc=loc.substring(slash+1);
		
		if (sr.getName()==null) {
			// Remove ".wsdl"
			int point=loc.lastIndexOf(".");
			// A URL's query is not part of loc, and a name without a dot is kept whole, so
			// ".../services/Echo?wsdl" gives "Echo".
			String fn=point==-1 ? loc : loc.substring(0,point);
			sr.setName(fn);
		}
		
		// The saved copy is always named <name>.wsdl, whatever the source file was called.
		sref.setWsdlFile(sr.getName()+".wsdl");
		
		// The working directory is the output path plus the service name, e.g. "out" and "Echo"
		// give "out/Echo".
		StringBuffer sb=new StringBuffer(path);
		sb.append('/').append(sr.getName());
		path=sb.toString();
		
		dir=new File(path.replace('/',File.separatorChar));
		dir.mkdirs();
		
		// SaveContent copies the WSDL into the working directory, and its return value is what
		// WSDL2Java reads.
		wsdlFile=URLUtility.SaveContent(pwsdl,path,sr.getName()+".wsdl");

		// The first attempt maps all generated classes into the package <lowercase name>Cli, e.g.
		// "Echo" gives "echocli".
		try {
			// Generate client classes + types
			String[] args={"-o",path.replace('/',File.separatorChar),"-s",wsdlFile,"-p",sr.getName().toLowerCase()+"Cli"};
			AxisWSDL2Java a2j=new AxisWSDL2Java();
			a2j.run(args);
		}
		catch (Exception x) {
			// Re-try to capture cause
			x.printStackTrace();
			// Clean directory, because unfinished job
			FileUtility.RemoveDirectory(dir);
			// After a failure the directory is emptied, recreated and the WSDL saved again, then
			// generation is retried with the same options minus the -p package mapping.
			dir.mkdirs();
			wsdlFile=URLUtility.SaveContent(pwsdl,path,sr.getName()+".wsdl");
			
			String[] args={"-o",path.replace('/',File.separatorChar),"-s",wsdlFile};
			try {
				AxisWSDL2Java a2j=new AxisWSDL2Java();
				a2j.run(args);
			}
			catch (Exception xx) {
				// Clean directory, because unfinished job
				xx.printStackTrace();
				FileUtility.RemoveDirectory(dir);
				// A second failure removes the working directory entirely and rethrows, so no
				// partial output is left behind.
				throw xx;
			}
		}

		List files=FileUtility.GetFileListFromDir(dir,false);
		ArrayList ports=new ArrayList();
		
		// The single Javac5 instance is reused for the generated, annotated and Main sources, so
		// the class path set here applies to all of them.
		Javac5 comp=new Javac5();
		
		// The application class loader is no URLClassLoader since JDK 9: Javac5 puts java.class.path
		// before a class path that starts with the path separator.
		ClassLoader cl=getClass().getClassLoader();
		// The working directory is on the class path, so each generated source can reference the
		// others as they are compiled one by one.
		comp.setClassPath(File.pathSeparator+path);
		
		String deploy=null;
		
		// startCl is the offset just past "<path>/", used to turn a source file path into a class
		// name.
		int startCl=path.length()+1;
		// Compile each class and keep *Locator.java to import
		// EndPoint interfaces.
		Iterator it=files.iterator();
		while (it.hasNext()) {
			File f=(File)it.next();
			String fn=f.getPath();
			if (fn.endsWith(".java")) {
				// Errors are joined one per line. A failure in any file other than Main.java
				// aborts generation, while a failure in Main.java is only printed.
				if (!comp.compile(fn)) {
					sb=new StringBuffer();
					String []errs=comp.getErrors();
					for (int i=0;errs!=null && i<errs.length; ++i) {
						sb.append(errs[i]);
						sb.append(System.getProperty("line.separator"));
					}
					// Avoid fatal error if the Java Main has not been
					// synchronized. The item is not deployed, but user
					// is warned.
					if (!f.getName().equals("Main.java"))
						throw new IllegalArgumentException(sb.toString());
					else
						System.err.println(sb.toString());
				}
				// Example: with path "out/Echo" (startCl 9) and
				// "out/Echo/echocli/EchoServiceLocator.java", the interface is
				// "echocli.EchoService" and the locator is "echocli.EchoServiceLocator"; if
				// several locators exist, the last one visited wins.
				if (fn.endsWith("Locator.java")) {
					fn=fn.replace(File.separatorChar,'/');
					int point=fn.lastIndexOf(".");
					int intf=fn.indexOf("Locator.java");
					// Set the Endpoint Interface :
					sref.setServiceInterface(fn.substring(startCl,intf).replace('/','.'));
					// Set the Axis Locator 
					sr.setServiceLocatorClass(fn.substring(startCl,point).replace('/','.'));
				}
			}
			else if (fn.endsWith(File.separator+"deploy.wsdd")) {
				// deploy keeps the generated deploy.wsdd path, which the handler merge and Axis
				// Admin read later; it stays null if no such file was generated.
				deploy=fn;
				deploy.replace('/',File.separatorChar);
			}
		}
		
		// A URL loader over the working directory, with this class's loader as parent, makes the
		// freshly compiled classes loadable by name.
		URL [] urls=new URL[1];
		urls[0]=new URL("file:"+path.replace(File.separatorChar,'/')+"/"); // Must add ending '/'
		System.err.println(urls[0]);
		ClassLoader loader=new URLClassLoader(urls,cl);


		// The listing is read again because compilation has added .class files.
		files=FileUtility.GetFileListFromDir(dir,false);
		Iterator it1=files.iterator();
		while (it1.hasNext()) {
			File f=(File)it1.next();
			String fn=f.getPath();
			PortComponentRef pr=null;
			// Get all metainformation from *.class w/o inner classes
			if (fn.endsWith(".class") && fn.indexOf("$")==-1) {

				int pos=fn.lastIndexOf(".");
				// The class name is the path relative to the working directory, e.g.
				// "out/Echo/echocli/EchoSoapBindingStub.class" gives
				// "echocli.EchoSoapBindingStub".
				String cn=fn.substring(path.length()+1,pos);
				cn=cn.replace(File.separatorChar,'.');

				try {

					// A class that fails to load is printed and skipped, so one bad class does not
					// stop the scan.
					Class ac=loader.loadClass(cn);

					// Looks for Stub classes only :
					Class sup=ac.getSuperclass();
					// Each Stub subclass yields one PortComponentRef. The endpoint interface is
					// its first interface whose name does not start with "java", and the link is
					// the simple name minus its last four characters, e.g. EchoSoapBindingStub
					// gives EchoSoapBinding.
					if (sup!=null && sup.getName().equals("org.apache.axis.client.Stub")) {
						Class impl[]=ac.getInterfaces();
						for (int j=0; impl!=null && j<impl.length; ++j) {
							if (impl[j].getName().startsWith("java"))
								continue;
							pr=new PortComponentRef();
							pr.setServiceEndpointInterface(impl[j].getName());
							pos=cn.lastIndexOf(".");
							pr.setPortComponentLink(cn.substring(pos+1,cn.length()-4)); // Without the "Stub" suffix
							ports.add(pr);
							break;
						}
					}
				}
				catch (Exception cx) {
					System.err.println(cx);
				}
			}
		}


		// Add Annotations to EndPoint interfaces
		// to support for numbered parameters and the return value
		int sz=ports.size();
		// For each port, createAnnotated returns the holder beans first and the annotated
		// interface last; they are compiled in that order, and any failure aborts.
		for (int i=0; i<sz; ++i) {
			PortComponentRef pr=(PortComponentRef)ports.get(i);
			
			// Extract from Remote interface the parameter names
			List toCompile=createAnnotated(pr.getServiceEndpointInterface(),dir.getPath());
			for (int j=0; j<toCompile.size(); ++j) {
				String annotated=(String)toCompile.get(j);
				if (!comp.compile(annotated)) {
					sb=new StringBuffer();
					String []errs=comp.getErrors();
					for (int k=0;k<errs.length; ++k) {
						sb.append(errs[k]);
						sb.append(System.getProperty("line.separator"));
					}
					throw new IllegalArgumentException(sb.toString());
				}
			}
		}
			
		// Add port components :
		PortComponentRef [] pcr=(PortComponentRef[])ports.toArray(new PortComponentRef[0]);
		
		// Don't specify the link, with only one port component
		if (pcr!=null && pcr.length==1)
			pcr[0].setPortComponentLink(null);
		sref.setPortComponentRef(pcr);
		
		// Check if the service_resource must be modified with <handler> :
		if (sref.getHandler()!=null) {
			Handler [] hand=sref.getHandler();
			// Add handler references must be added to the deploy.wsdd
			byte[] dpl=FileContent.getContent(deploy);
			XMLExtractor extr=new XMLExtractor();
			XmlIndexedRecord rec=DelegateCon.createXMLIndexedRecord();
			// extract parses the file into an indexed record of XmlNodes whose values can be
			// nested records; the loop below takes the nodes of rec named "service".
			extr.extract(dpl,rec,null);
			
			XmlIndexedRecord rec2=null;
			Iterator i2=null;
			
			Iterator i1=rec.iterator();
			while (i1.hasNext()) {
				XmlNode node1=(XmlNode)i1.next();
				if (!"service".equals(node1.getName()))
					continue;
				rec2=(XmlIndexedRecord)node1.getValue();
				i2=rec2.iterator();
				// A service receives handlers only if it has at least one "operation" child; the
				// scan stops at the first one found.
				boolean op=false;
				while (i2.hasNext() && !op)
					op="operation".equals(((XmlNode)i2.next()).getName());
				if (op) {
					// Found an operation
					XmlIndexedRecord [] flows=new XmlIndexedRecord[2];
					for (int i=0; i<hand.length; ++i) {
						// A handler without a port name goes on every service; otherwise only on
						// the service whose name attribute equals it. One request and one response
						// flow per service (Axis reads the first only) hold all its handlers.
						if (hand[i].getPortName()==null || hand[i].getPortName().equals(node1.getAttribute("name"))) { // Add the handler only to requested port :
							String [] where={"requestFlow","responseFlow"};
							XmlNode rfn=null;
							XmlIndexedRecord rfr=null;
							XmlNode han=null;
							XmlIndexedRecord har=null;
							XmlNode p=null;
							// Each matching handler is added to both flows as a JAXRPCHandler
							// entry, with the parameters scope=request, className and then its
							// init-params in order.
							for (int j=0; j<where.length; ++j) {
								// Generate a flow holding a JAXRPCHandler :
								if (flows[j]==null) {
									rfn=rec2.add();
									rfn.setName(where[j]);
									flows[j]=DelegateCon.createXMLIndexedRecord();
									rfn.setValue(flows[j]);
								}
								rfr=flows[j];
								
								han=rfr.add();
								han.setName("handler");
								har=DelegateCon.createXMLIndexedRecord();
								han.setValue(har);
								han.setAttribute("type","java:org.apache.axis.handlers.JAXRPCHandler");
								p=har.add();
								p.setName("parameter");
								p.setAttribute("name","scope");
								p.setAttribute("value","request");
								p=har.add();
								p.setName("parameter");
								p.setAttribute("name","className");
								p.setAttribute("value",hand[i].getHandlerClass());
								// Init-parameters
								if (hand[i].getInitParam()!=null) {
									InitParam [] ip=hand[i].getInitParam();
									for (int k=0; k<ip.length; ++k) {
										p=har.add();
										p.setName("parameter");
										p.setAttribute("name",ip[k].getParamName());
										p.setAttribute("value",ip[k].getParamValue());
									}
								}
							}
						}
					}
				}
			}
			
			// The whole record, with the added flows, is formatted back to text and written over
			// deploy.wsdd.
			XMLFormatter format=new XMLFormatter();
			Properties prop=new Properties();
			prop.put("allow-java-encodings","true");
			String newDpl=(String)format.format(rec,prop,null);
			FileUtility.WriteFile(deploy,newDpl);
		}
		
		// Generate a JAVA class containing the logic to access the web service partner
		try {
			// Any Throwable from writing or compiling Main is printed and generation goes on, so
			// the jar is still produced without a working Main.
			String main=createMain(sr,dir.getPath());
			if (!comp.compile(main)) {
				sb=new StringBuffer();
				String []errs=comp.getErrors();
				for (int j=0;j<errs.length; ++j) {
					sb.append(errs[j]);
					sb.append(System.getProperty("line.separator"));
				}
			}
		}
		catch (Throwable ex) { 
			ex.printStackTrace();
		}
		
		// Generate client-config.wsdd from deploy.wsdd with Axis Admin :
		URL [] genUrl=new URL[1];
		genUrl[0]=new URL("file:"+path.replace(File.separatorChar,'/')+"/"); // Must add ending '/'
		// This loader also sees the annotated interfaces and holder beans compiled after the first
		// loader was built.
		URLClassLoader newcl=new URLClassLoader(genUrl,cl);
		
		// Axis Admin must see the generated classes through the context class loader; the previous
		// one is restored after it.
		ClassLoader previous=Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(newcl);
		
		// Admin is run in client mode on deploy.wsdd, and its client-config.wsdd is looked for in
		// the process working directory (user.dir).
		String [] pars={"client",deploy};
		
		// execute Admin
		try {
			org.apache.axis.utils.Admin.main(pars);
		} finally {
			Thread.currentThread().setContextClassLoader(previous);
		}
		
		File clic=new File(System.getProperty("user.dir")+File.separator+"client-config.wsdd");
		if (!clic.exists()) {
			// Fatal error during generation :
			throw new IllegalArgumentException("Error while generating client-config.wsdd");
		}
		
		// The configuration is copied into the working directory so it is jarred, then deleted
		// from user.dir so a later run cannot find a stale copy and pass the existence check.
		FileUtility.CopyFile(clic.getPath(),path);
		clic.delete();
		
		// Create META-INF sub-directories, even if unused
		File meta=new File(path.replace('/',File.separatorChar)+File.separator+"META-INF");
		meta.mkdir();
		
		
		// Add XML-Java serialization file :
		JavaXML conv=new JavaXML();
		conv.setFormat("allow-java-encodings=false");
		conv.setFormat("class-comments=false");
		conv.setFormat("encoding=ISO-8859-1");
		String content=(String)conv.convert(sr);
		String srfile=dir.getAbsolutePath()+File.separator+"service-resource.xml";
		FileUtility.WriteFile(srfile,content);
				
		// The file list is taken after all writes, so the jar gets every source, class,
		// configuration and XML file in the working directory.
		files=FileUtility.listFiles(path);

		// The jar is <name>.jar in the caller's directory, e.g. "out" and "Echo" give
		// "out/Echo.jar"; a name already ending in ".jar" is not extended.
		String jn=sr.getName();
		if (!jn.endsWith(".jar"))
			jn=jn+".jar";
		
		if (!initialPath.endsWith(File.separator))
			initialPath=initialPath+File.separator;
		
		jn=initialPath+jn;
		JarUtility.CreateJar(jn,files,path);
		
		// Only the jar remains once the working directory is removed.
		FileUtility.RemoveDirectory(dir);
	} // generate()
	
	/**
	 * Writes Main.java into the endpoint interface's package directory under path and returns its
	 * file path; it reads only the first PortComponentRef, so generate must have set at least one.
	 */
	String createMain(ServiceResource sr, String path) throws Exception {
		
		String sepi=sr.getServiceRef()
				.getPortComponentRef()[0].getServiceEndpointInterface();
		System.err.println("sepi    :<"+sepi+">");
		
		URLParser up0=new URLParser(sr.getWsdlUrl());
		// The derived name is used twice in Main: as the last segment of /axis/services/<name> and
		// in the locator accessor get<name>.
		String wsdl=up0.getFile();

		int slash=wsdl.lastIndexOf('/');
		if (slash!=-1)
			wsdl=wsdl.substring(slash+1);
		// The port is the file name without query or extension: "Echo?wsdl" and "Echo.wsdl" give "Echo"
		wsdl=wsdl.split("[?.]")[0];
		
		if (path.startsWith("file:")) {
			URLParser up=new URLParser(path.replace(File.separatorChar,'/'));
			path=up.getFile();
		}
		
		path=path.replace('/',File.separatorChar);
		
		// The endpoint interface name is split into its package and simple name. E.g.
		// "echocli.Echo" gives pck "echocli", web "Echo" and the file path/echocli/Main.java.
		StringTokenizer st=new StringTokenizer(sepi,".");

		int parts=st.countTokens()-1;
		
		String web=null;
		
		StringBuilder sbPck=new StringBuilder();
		StringBuilder sb=new StringBuilder(path);
		if (!path.endsWith(File.separator))
			sb.append(File.separatorChar);
		int i=0;
		String tok=null;
		while (st.hasMoreTokens()) {
			tok=st.nextToken();
			if (i==parts) {
				web=tok;
				break;
			}
			sb.append(tok).append(File.separatorChar);
			if (i>0)
				sbPck.append(".");
			sbPck.append(tok);
			++i;
		}
		String pck=sbPck.toString();
		
		
		String main=sb.toString()+"Main.java";
		
		new File(sb.toString()).mkdirs();
		
		File baseDir =new File(path);
		
		// Set classloader to load EJB interface :
		ClassLoader cl=Thread.currentThread().getContextClassLoader();
		if (cl==null)
			cl=getClass().getClassLoader();

		URL []urls=new URL[1];
		urls[0]=baseDir.toURL();
		cl=new URLClassLoader(urls,cl);
		
		Class remote=cl.loadClass(sepi);
		Method [] meth=remote.getDeclaredMethods();
		
		// In the generated Main, "-aN value" stores the value at key N-1, e.g. "-a1 x" makes
		// param.get(0) "x", which feeds parameter p0.
		PrintWriter out=new PrintWriter(new FileWriter(main));
		
		
		// Creation du fichier source de la classe Main
		out.println("package "+pck+";");
		out.println();
		out.println("import java.net.URL;");
		out.println("import java.io.File;");
		out.println("import java.io.FileOutputStream;");
		out.println("import java.util.HashMap;");
		out.println("import java.util.StringTokenizer;");
		
		out.println();
		
		out.println("import org.apache.axis.client.Stub;");
		out.println("import org.apache.axis.attachments.AttachmentPart;");
		
		out.println();
		out.println("import javax.activation.DataSource;");
		out.println("import javax.activation.FileDataSource;");
		out.println("import javax.activation.DataHandler;");
		
		out.println();
		out.println();
		out.println("public class Main {");
		out.println();
		out.println("	public final static void main(String args[]) throws Exception {");
		out.println();
		out.println("		String proto=\"http\";");
		out.println("		String host=\"localhost\";");
		out.println("		int port=8080;");
		out.println("		int timeout=0;");
		out.println("		String fileAttached=null;");
		out.println("		String user=null;");
		out.println("		String password=null;");
		out.println("		String method=null;");
		out.println("		HashMap<Integer,String> param = new HashMap<Integer,String>();");
		out.println();
		out.println("		if (args.length==0) {");
		out.println("			usage();");
		out.println("			return;");
		out.println("		}");
		out.println("		// Read options from command line");
		out.println("		for (int i=0; i<args.length; i++) {");
		out.println("			if (\"-h\".equals(args[i]) && i<args.length-1)");
		out.println("				host=args[++i];");
		out.println("			else if (\"-proto\".equals(args[i]) && i<args.length-1)");
		out.println("				proto=args[++i];");
		out.println("			else if (\"-port\".equals(args[i]) && i<args.length-1)");
		out.println("				port=Integer.parseInt(args[++i]);");
		out.println("			else if (\"-timeout\".equals(args[i]) && i<args.length-1)");
		out.println("				timeout=Integer.parseInt(args[++i]);");
		out.println("			else if (\"-f\".equals(args[i]) && i<args.length-1)");
		out.println("				fileAttached=args[++i];");
		out.println("			else if (\"-u\".equals(args[i]) && i<args.length-1)");
		out.println("				user=args[++i];");
		out.println("			else if (\"-p\".equals(args[i]) && i<args.length-1)");
		out.println("				password=args[++i];");
		out.println("			else if (\"-m\".equals(args[i]) && i<args.length-1)");
		out.println("				method=args[++i];");
		out.println("			else if (args[i].startsWith(\"-a\") && i<args.length-1) {");
		out.println("				int n=Integer.parseInt(args[i].substring(2))-1;");
		out.println("				param.put(n,args[++i]);");
		out.println("			}");
		out.println("			else if (\"-?\".equals(args[i])) {");
		out.println("				usage();");
		out.println("				return;");
		out.println("			}");
		out.println("		}");
		out.println();
		out.println("		// Instanciate new ServiceLocator");
		// The generated code assumes a locator named <web>ServiceLocator in the same package,
		// reached at /axis/services/<wsdl name> on the chosen protocol, host and port.
		out.println("		"+web+"ServiceLocator srv = new "+web+"ServiceLocator();");
		out.println();
		out.println("		// Build URL to target Axis protocol, host name and port");
		out.println("		URL url = new URL(proto+\"://\"+host+\":\"+port+\"/axis/services/"+wsdl+"\");");
		out.println();
		out.println("		// Instanciate new WebService");
		out.println("		"+web+" websvc = srv.get"+wsdl+"(url);");
		out.println();
		out.println("		// Use Axis stub for authentication and Attachments");
		
		// The port object is cast to Axis Stub to set the timeout, credentials and attachments,
		// which the endpoint interface does not expose.
		out.println("		Stub stub=(Stub) websvc;");
		out.println();
		out.println("		if (timeout>0)");
		out.println("			stub.setTimeout(timeout);");
		out.println();
		out.println("		// Authentication (if needed)");
		out.println("		if (user!=null) {");
		out.println("			stub.setUsername(user);");
		out.println("			stub.setPassword(password);");
		out.println("		}");
		
		out.println();
		out.println("		// Send a file as an attachment to EJB");
		// Both '#' and ',' separate attachment file names, and names that are not existing regular
		// files are skipped.
		out.println("		if (fileAttached!=null) {");
		out.println("			fileAttached=fileAttached.replace('#',',');");
		out.println("			StringTokenizer st=new StringTokenizer(fileAttached,\",\");");
		out.println("			while (st.hasMoreTokens()) {");
		out.println("				String f=st.nextToken();");
		out.println("				File file=new File(f);");
		out.println("				System.out.println(\"Reading attachment file \"+f+\" : \"+file.getAbsolutePath());");
		out.println("				if (file.exists() && file.isFile()) {");
		out.println("					FileDataSource fds=new FileDataSource(file);");
		out.println("					DataHandler dh=new DataHandler(fds);");
		out.println("					AttachmentPart ap=new AttachmentPart(dh);");
		out.println("					ap.setMimeHeader(\"name\",file.getName());");
		out.println("					stub.addAttachment(ap);");
		out.println("					System.out.println(\"File \"+file.getName()+\" sent as attachment\");");
		out.println("				}");
		out.println("			}");
		out.println("		}");
		out.println();
		out.println("		// Invoke one method declared in EJB :");
		
		int dot=0;
		
		// Each declared method gets a block that runs when -m equals its name. Its type names drop
		// "java.lang." and the interface's own package, since Main shares that package, e.g.
		// "echocli.Person" becomes "Person" while "java.util.Date" stays qualified.
		for (int i1=0; i1<meth.length; ++i1) {
			out.println("		if (\""+meth[i1].getName()+"\".equals(method)) {");
			Class par[]=meth[i1].getParameterTypes();
			for (int j=0; j<par.length; ++j) {
				if (!par[j].isArray()) {
					String s=par[j].getName();
					if (s.startsWith("java.lang."))
						s=s.substring(10);
					dot=s.lastIndexOf('.');
					if (dot!=-1) {
						String beg=s.substring(0,dot);
						String end=s.substring(dot+1);
						if (beg.equals(pck))
							s=end;
					}
					out.print("			"+s+" p"+j+" = ");
					// A parameter of type Object receives a Character built from the first
					// character of its argument.
					if ("java.lang.Object".equals(par[j].getName()))
						// Transform into a character
						out.println("new Character(param.get("+j+").charAt(0));");
					else
						out.println(fromString(par[j],s,"param.get("+j+")")+";");
				}
				else {
						String s=par[j].getComponentType().getName();
						if (s.startsWith("java.lang."))
							s=s.substring(10);
						
						dot=s.lastIndexOf('.');
						if (dot!=-1) {
							String beg=s.substring(0,dot);
							String end=s.substring(dot+1);
							if (beg.equals(pck))
								s=end;
						}
						
						// An array is given as one comma-separated value, e.g. -a1 a,b,c
						out.println("			String [] t"+j+" = param.get("+j+").split(\",\");");
						// Each comma-separated item is converted with the component type's rule,
						// e.g. an int[] from "1,2" becomes two Integer.parseInt calls.
						out.println("			"+s+" [] p"+j+" = new "+s+"[t"+j+".length];");
						out.println("			for (int k=0; k<t"+j+".length; ++k)");
						out.println("				p"+j+"[k] = "+fromString(par[j].getComponentType(),s,"t"+j+"[k]")+";");
						
				}
			}
			out.println();
			
			// The return type is shortened the same way, and arrays are written as component + "
			// []"; a void method gets no ret variable and no Return line.
			String r=null;
			
			if (!meth[i1].getReturnType().isArray())
				r=meth[i1].getReturnType().getName();
			else
				r=meth[i1].getReturnType().getComponentType().getName();
			
			if (r.startsWith("java.lang."))
				r=r.substring(10);
			
			dot=r.lastIndexOf('.');
			if (dot!=-1) {
				String beg=r.substring(0,dot);
				String end=r.substring(dot+1);
				if (beg.equals(pck))
					r=end;
			}
			
			if (meth[i1].getReturnType().isArray())
				r=r+" []";
			
			if (!"void".equals(r))
				out.print("			"+r+" ret = ");
			else
				out.print("			");
			out.print("websvc."+meth[i1].getName()+"(");
			for (int j=0; j<par.length; ++j) {
				if (j>0)
					out.print(", ");
				out.print("p"+j);
			}
			out.println(");");
			out.println();
			out.println("			System.out.println(\"Method "+meth[i1].getName()+" executed\");");
			for (int j=0; j<par.length; ++j) {
				// The parameters are echoed as their original strings, numbered from 1 as on the
				// command line.
				out.println("			System.out.println(\"\\tParam "+(j+1)+" = \"+param.get("+j+"));");				
			}
			if (!"void".equals(r))
				out.println("			System.out.println(\"Return = \"+ret);");
			out.println("		}");
		}
		
		out.println();
		out.println("		// Read attachments from EJB");
		// After the call, attachments returned by the service are saved in the current directory.
		// Their names are cut to the last path component, and an empty, "." or ".." name becomes
		// output_attachment_file_<i+1>.txt.
		out.println("		Object [] attachments=stub.getAttachments();");
		out.println("		if (attachments!=null) {");
		out.println("			// Save each attachment in a File");
		out.println("			for (int i=0; i<attachments.length; i++) {");
		out.println("				AttachmentPart ap=(AttachmentPart)attachments[i];");
		out.println("				DataSource ds=ap.getDataHandler().getDataSource();");
		out.println("				byte [] buff=zenvizo.util.FileContent.getContent(ds.getInputStream());");
		out.println("				String fileName=ap.getFirstMimeHeader(\"name\");");
		out.println("				if (fileName==null)");
		out.println("					fileName=ap.getAttachmentFile();");
		out.println("				if (fileName!=null)");
		out.println("					fileName=new File(fileName).getName();");
		out.println("				if (fileName==null || fileName.length()==0 || \".\".equals(fileName) || \"..\".equals(fileName))");
		out.println("					fileName=\"output_attachment_file_\"+(i+1)+\".txt\";");
		out.println("				FileOutputStream fos=new FileOutputStream(fileName);");
		out.println("				fos.write(buff);");
		out.println("				fos.close();");
		out.println("				System.out.println(\"Attachment file \"+fileName+\" (\"+ap.getContentType()+\") saved\");");
		out.println("			}");
		out.println("		}");
		out.println("	}");
		out.println();
		out.println("	private static void usage() {");
		// The usage text lists every declared method with java.lang. dropped from its types; array
		// types appear in their Class.getName form.
		out.println("		System.err.println(\"usage: Main -m method [-a1 arg1 [-a2 arg2]][-proto protocol][-h host][-port port][-timeout timeout][-u user][-p password][-f file[,file]]\");");
		for (int i1=0; i1<meth.length; ++i1) {
			out.print("		System.err.println(\"\\t-> ");
			String r=meth[i1].getReturnType().getName();
			if (r.startsWith("java.lang."))
				r=r.substring(10);
			if (!"void".equals(r))
				out.print(r+" ");
			out.print(meth[i1].getName()+" (");
			Class par[]=meth[i1].getParameterTypes();
			for (int j=0; j<par.length; ++j) {
				String s=par[j].getName();
				if (s.startsWith("java.lang."))
					s=s.substring(10);
				if (j>0)
					out.print(", ");
				out.print(s);
			}
			out.println(")\");");
		}
		out.println("	}");
		out.println("}");
		out.close();
		return main;
	}
	
	/**
	 * The expression of generated Main that makes a c from the String expression v: char takes
	 * the first character, other primitives are parsed with getPrimitive, and other types need a
	 * String constructor (typeName is c's name as written in Main).
	 */
	private String fromString(Class c, String typeName, String v) {
		// Example: Integer with v "param.get(0)" gives "new Integer(param.get(0))", int gives
		// "Integer.parseInt(param.get(0))" and char gives "param.get(0).charAt(0)".
		if (!c.isPrimitive())
			return "new "+typeName+"("+v+")";
		if ("char".equals(c.getName()))
			return v+".charAt(0)";
		return getPrimitive(c.getName())+"("+v+")";
	}
	
	/**
	 * Maps a primitive type name to the static parse method used in Main; any other name is
	 * returned unchanged.
	 */
	private String getPrimitive(String c) {
		if ("int".equals(c))
			return "Integer.parseInt";
		if ("boolean".equals(c))
			return "Boolean.parseBoolean"; // Boolean.parseBoolean(v)
		if ("short".equals(c))
			return "Short.parseShort";
		if ("long".equals(c))
			return "Long.parseLong";
		if ("float".equals(c))
			return "Float.parseFloat";
		if ("double".equals(c))
			return "Double.parseDouble";
		if ("byte".equals(c))
			return "Byte.parseByte";
		return c;
	}
	
	/**
	 * Create a remote interface containing the name of the parameters to be 
	 * used for marshalling with the overloading method mechanism.
	 * A slightly modified version of the original interface is returned, containing
	 * references to MethodParameterNames, MethodReturnName and Holders.
	 */
	List createAnnotated(String intf, String path) throws Exception {
		System.err.println("CREAT-ANNO intf:<"+intf+"> path:<"+path+">");
		List toCompile=new ArrayList();
		
		if (path.startsWith("file:")) {
			URLParser up=new URLParser(path.replace(File.separatorChar,'/'));
			path=up.getFile();
		}
		
		if (!path.endsWith(File.separator))
			path=path+File.separatorChar;
		
		// The context class loader is replaced by a URL loader over path while the interface is
		// read, and initialCl is put back at the end.
		ClassLoader initialCl=Thread.currentThread().getContextClassLoader();
		ClassLoader cl=initialCl;
		if (cl==null)
			cl=getClass().getClassLoader();
		
		URL [] urls=new URL[1];
		// path ends with a separator at this point, so the URL names a directory that serves as a
		// class root.
		urls[0]=new URL("file",null,path.replace(File.separatorChar,'/'));
		cl=new URLClassLoader(urls,cl);
		
		Thread.currentThread().setContextClassLoader(cl);
		
		Class remote=cl.loadClass(intf);
		// Get declared methods of the remote interface :
		Method []dmt=remote.getDeclaredMethods();
		
		path=path.replace('/',File.separatorChar);
		// Parse remote interface extracting the remote & annotated methods :
		StringBuilder sb=new StringBuilder(path);
		// Example: path "/w/Echo/" and "echocli.Echo" read "/w/Echo/echocli/Echo.java" and write
		// "/w/Echo/echocli/Echo_Annotated.java".
		sb.append(intf.replace('.',File.separatorChar));

		String annotated=sb.toString()+"_Annotated.java";
		PrintWriter out=new PrintWriter(new FileWriter(annotated));
		
		String fn=sb.toString()+".java";
		LineNumberReader in=new LineNumberReader(new FileReader(fn));
		String line=null;
		int pkg=intf.lastIndexOf(".");

		out.println("package "+intf.substring(0,pkg)+";");
		out.println();
		out.println("import zenvizo.util.MethodParameterNames;");
		out.println("import zenvizo.util.MethodReturnName;");
		out.println();
		
		StringTokenizer st=null;
		
		boolean hasHolders=false;
		
		try {
		// Parsing is line based: a line containing "interface" becomes the _Annotated header, a
		// line containing "throws java.rmi.RemoteException;" is rewritten as one whole method, and
		// every other line is dropped.
		while ((line=in.readLine())!=null) {
			if (line.indexOf("interface")!=-1) {
				out.println("public interface "+intf.substring(pkg+1)+"_Annotated {");
				continue;
			}
			if (line.indexOf("throws java.rmi.RemoteException;")!=-1) {
				// This is a annotated method
				line=line.trim();
				String initialLine=line;
				
				int par=line.indexOf("(");
				// The text between "public" and "(" holds the return type and then the method
				// name, e.g. "public java.lang.String echo(int in0) throws ..." gives ret
				// "java.lang.String" and met "echo".
				String start=line.substring("public".length(),par);
				
				start.trim();
				
				start.replace("[", " ");
				start.replace("]", " ");
				
				st=new StringTokenizer(start);
				String ret=st.nextToken();
				String met=st.nextToken();
				
				// line now holds only the parameter list, e.g. "int in0,
				// javax.xml.rpc.holders.StringHolder out1".
				line=line.substring(par+1);
				par=line.indexOf(")");
				line=line.substring(0,par);
				line.trim();
				
				boolean hasHolder=false;
				int nhold=0;
				List holders=new ArrayList();
				// Find all parameters
				if (line.length()>0) {
					// Tokens alternate type and name, so ntok/2 is the parameter count; the first
					// overload of met with that count is used. Its Holder parameters are collected
					// in order, and if there is any, the return type is put first so that holders
					// becomes [return, holder1, ...].
					st=new StringTokenizer(line,"\t ,");
					int ntok=st.countTokens();
					for (int i=0; i<dmt.length; ++i) {
						if (dmt[i].getName().equals(met)) {
							Class pt[]=dmt[i].getParameterTypes();
							if (pt.length==ntok/2) {
								Class hold=Holder.class;
								for (int j=0; j<pt.length; ++j) {
									if (hold.isAssignableFrom(pt[j])) {
										holders.add(pt[j]);
										++nhold;
									}
								}
								if (nhold>0) {
									hasHolder=true;
									holders.add(0,dmt[i].getReturnType());
								}
								break;
							}
						}
					}
					// A method with holders now returns a bean in the same package named after it,
					// e.g. "getData" gives "echocli.GetDataBean".
					if (hasHolder) {
						// -- Modify return bean -- //
						ret=intf.substring(0,pkg)+"."+Character.toUpperCase(met.charAt(0))+met.substring(1)+"Bean";
						hasHolders=true;
					}
				}
				
				
				if (!ret.equals("void")) {
					// Return name from the class name, or from the method name for primitives and unqualified types
					int dot=ret.lastIndexOf(".");
					if (!ReflectUtility.isPrimitive(ret) && dot!=-1) {
						out.println("	@MethodReturnName(\""+ret.substring(dot+1)+"Result\")");
					}
					else
						out.println("	@MethodReturnName(\""+met+"Result\")");
				}
				
				if (line.length()>0) {
					// Odd tokens are parameter names; the last nhold names become "?". E.g. "int
					// in0, javax.xml.rpc.holders.StringHolder out1" with nhold 1 gives "in0 ?",
					// since holders are taken to be the trailing parameters.
					out.print  ("	@MethodParameterNames(\"");
					st=new StringTokenizer(line,"\t ,");
					int ntok=st.countTokens();
					for (int i=0; i<ntok; ++i) {
						String tok=st.nextToken();
						if (i%2==0)
							continue;
						if (i/2>0)
							out.print(" ");
						if (i>= ntok-nhold*2)
							tok="?";
						out.print(tok);
					}
					out.println("\")");
				}
				// The method is written again with its original parameters, the possibly rewritten
				// return type and the text after ")" of the original line.
				out.print  ("	public "+ret+" "+met+"(");
				if (line.length()>0) {
					st=new StringTokenizer(line,"\t ,");
					int ntok=st.countTokens();
					for (int i=0; i<ntok; ++i) {
						if (i%2>0)
							out.print (" ");
						else if (i>0)
							out.print (", ");
						String tok=st.nextToken();
						out.print(tok);
					}
				}
				par=initialLine.indexOf(")");
				out.println(") "+initialLine.substring(par+1));
				out.println();
				// The bean source is added before the annotated interface appended at the end, so
				// it compiles first and the interface can refer to it.
				if (nhold>0) {
					// Create holder class otherwise compilation fails !
					toCompile.add(generateHolder(ret,path,holders,line));
				}
			}
		}
		} finally {
			in.close();
		}
		
		// The hasHolders constant marks an interface with at least one method rewritten to return
		// a bean.
		if (hasHolders)
			out.println("public final static boolean hasHolders=true;");
		
		out.println("}");
		out.close();
		
		Thread.currentThread().setContextClassLoader(initialCl);
		
		toCompile.add(annotated);
		return toCompile;
	}
	
	// Generate a bean holding the return value and the values of the holders :
	String generateHolder(String bean, String path,List holders, String pars) throws Exception {
		
		System.err.println("GENERATE HOLDER "+bean);
		
		path=path.replace('/',File.separatorChar);
		
			// The bean source goes under path according to its qualified name, e.g.
			// "echocli.GetDataBean" gives path/echocli/GetDataBean.java.
			StringBuilder sb=new StringBuilder(path);
			if (!path.endsWith(File.separator))
				sb.append(File.separatorChar);
			sb.append(bean.replace('.',File.separatorChar));
			String src=sb.toString()+".java";
			PrintWriter out=new PrintWriter(new FileWriter(src));
		int pkg=bean.lastIndexOf(".");
		
		// names is index-aligned with holders: retValue for the return value, then the names of
		// the trailing nhold parameters. E.g. "int in0, javax.xml.rpc.holders.StringHolder out1"
		// with nhold 1 gives [retValue, out1].
		List names=new ArrayList();
		names.add("retValue");
		// Find parameter names :
		StringTokenizer st=new StringTokenizer(pars,"\t ,");
		int ntok=st.countTokens();
		int nhold=holders.size()-1;
		
		for (int i=0; i<ntok; ++i) {
			String tok=st.nextToken();
			if (i< ntok-nhold*2 || i%2<=0)
				continue;
			names.add(tok);
		}
		
		out.println("package "+bean.substring(0,pkg)+";");
		out.println();
		out.println("public class "+bean.substring(pkg+1)+" " +
				"implements java.io.Serializable, zenvizo.tools.AxisMultipartBean {");
		
		// Add parameters :
		for (int i=0; i<holders.size(); ++i) {
				
			// Entry 0 is the return type itself; each later entry is a Holder class whose value
			// field type is used instead. A void return produces no field and no accessors.
			Class fc=(Class)holders.get(i);
			if (i>0)
				fc=fc.getDeclaredField("value").getType();
			if (!"void".equals(fc.getName()))
				out.println(fc.getTypeName()+" "+names.get(i)+";");
		}

				
		for (int i=0; i<holders.size(); ++i) {
				
			out.println();
			String name=(String)names.get(i);
			
			Class fc=(Class)holders.get(i);
			if (i>0)
				fc=fc.getDeclaredField("value").getType();
			if (!"void".equals(fc.getName())) {
				out.println("	public void set"+Character.toUpperCase(name.charAt(0))+name.substring(1)+"("+fc.getTypeName()+" val) { "+name+"=val; }");
				out.println("	public "+fc.getTypeName()+" get"+Character.toUpperCase(name.charAt(0))+name.substring(1)+"() { return "+name+"; }");
			}
		}
		
		out.println();
		// fill copies the results after a call: holder i is read from
		// args[args.length-(nhold-i+1)], e.g. with nhold 2 holder 1 reads args[length-2] and
		// holder 2 reads args[length-1].
		out.println("	public void fill(Object ret, Object [] args) {");
		
		for (int i=0; i<holders.size(); ++i) {
			
			String name=(String)names.get(i);
			Class fc=(Class)holders.get(i);
			if (i==0) {
				if (!"void".equals(fc.getName()))
					out.println("		setRetValue(("+fc.getTypeName()+") ret);");
			}
			else {
				// The holders are the last nhold arguments, in order
				out.println("		set"+Character.toUpperCase(name.charAt(0))+name.substring(1)+"((("+fc.getName()+") args[args.length-"+(nhold-i+1)+"]).value);");
			}
		}
		
		out.println("	}");
		out.println("}");
		out.close();
		return src;
	}
	
	/**
	 * Command-line entry: the optional arguments are the WSDL location, the output directory
	 * (default ".") and the service name (default "recherceadr"); the resulting ServiceResource is
	 * printed. With no arguments, no WSDL is set, so generate only sets the generic Service
	 * interface.
	 */
	public static void main(String[] args) throws Exception {
		ServiceResource sr=new ServiceResource();
		if (args.length>0)
			sr.setWsdlUrl(args[0]);
		sr.setName("recherceadr");
		String path=".";
		if (args.length>1)
			path=args[1];
		if (args.length>2)
			sr.setName(args[2]);
		ServiceRef sref=new ServiceRef();
		sr.setServiceRef(sref);

		WebsvcsCliGen gen=new WebsvcsCliGen();
		gen.generate(sr,path,true);
		
		JavaXML conv=new JavaXML();
		System.err.println(conv.convert(sr));
	}
}
