package zenvizo.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.EjbJar;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.JarUtility;
import zenvizo.util.StringParser;

/**
 * The Generator class is used to generate all the classes and the stubs
 * and skeletons required to the deployment of <em>ZENVIZO</em>.
 * <p>
 * The Generator can be instantiated by <code>new Generator(<em>type</em>);</code>
 * where <em>type</em> is the required stub/skel protocol to be generated.
 * <p>
 * The protocols are "<code>acp</code>" for proprietary ZENVIZO, "<code>jrmp</code>" for Java RMI,
 * "<code>iiop</code>" for CORBA IIOP, and "<code>local</code>".
 * <p>
 * The class is set up the same way as the normal <em>javac</em> tool:
 * <ul>
 * <li>The <code>setClassPath</code> method gives the class path required to compile and load
 * classes.
 * <li> The <code>setPackageName</code> method gives the package name of the generated classes.
 * <li> The <code>setDebug</code> method enables or disables the debug mode of the generator.
 * <li> The <code>setNowarn</code> method disables the warnings of the compiler.
 * <li> The <code>setDestinationPath</code> is the destination root directory of all the compilation.
 * <li> The <code>setSourcePath</code> gives the source path where <em>javac</em> finds class sources.
 * <li> The <code>setVerbose</code> disables or enables the verbose option that makes the
 * compiler print messages about what it is doing.
 * The default is <code>false</code>.
 * <li> If set to <code>true</code>, <code>setKeep</code> keeps all the java source
 * files generated when compiling the classes. Otherwise all generated java source files
 * are removed after compilation.
 * </ul>
 * <p>
 * The EjbJar object provided to the <code>setEjbJar</code> method can be built
 * from the XML deployment descriptor like in the following process:
 * <pre>    byte []                data        = FileContent.getContent(<em>my EjbJar XML file</em>);
 *    XMLJava                xmljava     = new XMLJava();
 *    DeployDescriptor.setXCatalog(null);
 *    EjbJar                 ejbJar      = (EjbJar) xmljava.convert(data, new EjbJar());
 * </pre>
 * Once <code>setEjbJar(ejbJar)</code> is called and all required parameters are
 * set, the <code>process</code> method performs all generations and compile operations.
 * <p>
 * The method <code>setEjbList( ... )</code> can be invoked
 * with a list of deployed EJB names to define the beans whose stubs and skels
 * must be created.
 */
public class Generator {

   /**
    * rmiType carries the protocol as a number to generate(): 0 for acp, 1 for iiop, 2 for jrmp and
    * 3 for local. The client JAR step in process() tests these numbers, not the type string.
    */
   Javac5            javac;
   Rmic              rmic = null;
   AbstractGenerator generator;
   boolean           keep = false;
   HashMap           errorMess;
   String            type;
   String            destinationPath = ".";
   int               rmiType = 0;
   ArrayList         ejbList = null;
   String            clientName = null;
   boolean           generateClientJar = true;
   ClassLoader       classLoader;
   
   /**
    * <BR>Constructs a Generator for <code><EM>type</EM></code> deployment.
    *
    * @param t the stub/skel protocol type requested. 
    * @exception UnsupportedOperationException thrown if the type is unknown.
    */
   public Generator(String t)
   {
      // A null type throws NullPointerException at the first equals() call, before any field other
      // than type is set.
      type = t;
      javac = new Javac5();
      if( t.equals("jrmp") || t.equals("iiop") || t.equals("local") )
      {
         generator = new RmiGenerator();
         if( t.equals("jrmp") ) { 
            rmiType = 2;
         } else if( t.equals("iiop") ){ 
            rmiType = 1;
         } else { 
            rmiType = 3;
         }
      }
      else if( t.equals("acp") ) {
         generator = new AcpStubGenerator();
         rmiType = 0;
      } else {
         throw new UnsupportedOperationException(t + ": unknown type");
      }
      
      // This runs after the type branch because setVerbose and setDebug go through generator,
      // which must already exist. A value that does not parse as an int is silently ignored.
      String traced = System.getProperty("zenvizo.trace-level");
      if( traced != null ) {
	      try {
	         int level = Integer.parseInt( traced );
	         // trace bit 0x400 turns on keep, verbose and debug modes
	         if( (level & 0x400 ) != 0 ) {
	         	setKeep( true );
	         	setVerbose( true );
	         	setDebug( true );
	         }
	      } catch( Exception e ){}
      } 
   }
   
   /**
    * <BR>Defines the target EJB JAR deployment descriptor.
    *
    * @param e the target EJB JAR deployment descriptor to load. 
    */
   public void setEjbJar( zenvizo.server.deploy.EjbJar e )
   { generator.setEjbJar(e); }
   
   /**
    * <BR>Defines whether to keep or not the .java files after compilation is performed.
    * If <code>keep</code> is true, the java source files are not removed.
    * false by default
    *
    * @param b true to do not erase generated files .java files.
    */
   public void setKeep( boolean b )
   { keep = b;}

   /**
    * <BR>Defines whether the generator runs in debug mode or not.
    *
    * @param b true to enable the debug mode.
    */
   public void setDebug( boolean b )
   { generator.setDebug(b); }
   
   /**
    * <BR>defines whether or not all the output stuffs are verbose.
    *
    * @param b true to output verbose messages, false to disable or enable the verbose option.
    */
   public void setVerbose( boolean b )
   { generator.setVerbose(b); javac.setVerbose(b); javac.setVeryVerbose(b); }

   /**
    * <BR>defines whether or not the java compiler does not output warnings messages.
    * <p>
    * It does not set any output messages of verbosity. 
    * To set verbosity, it's necessary to call <text>setVerbose( true | false);</text>.
    *
    * @param b true to enable the "nowarn" option.
    */
   public void setNowarn( boolean b )
   { javac.setNowarn(b); }
   
   /**
    * <BR>Defines whether or not the compiler is to ouput <code>deprecation</code>
    * warnings on source references to deprecated Java API's.
    *
    * @param b if true the <code>deprecation</code> warnings is enabled.
    */
   public void setDeprecation( boolean b )
   { javac.setDeprecation(b); }

   /**
    * <BR>Defines the path(s) to the class file(s) used by the compilation and by
    * the generator.
    *
    * @param path the classPath to use to locate class files used by both compiler and generator
    */
   public void setClassPath( String path )
   { 
      generator.setClassPath(path); 
      // javac gets the path with a leading separator, e.g. "lib/a.jar" becomes ":lib/a.jar" on
      // Unix, while the generator gets it unchanged. Without a path javac keeps the JVM class path.
      if( path != null ) javac.setClassPath(File.pathSeparator + path);
   }
   
   /**
    * <BR>Defines the package name of the generated classes.
    *
    * @param p the package name.
    */
   public void setPackageName( String p )
   { generator.setPackageName(p); }

   /**
    * <BR>Defines the name of the client JAR file to create.
    *
    * @param c the client JAR file name, or null to create no client JAR.
    */
   public void setClientName( String c ) { clientName = c; }
   
   /**
    * <BR>Defines a root directory against which source files are resolved.
    *
    * @param path a root directory containing source files.
    */
   public void setSourcePath( String path )
   { javac.setSourcePath(path); }
   
   /**
    * <BR>Defines the destination path for compilations results.
    *
    * @param path the destination directory of the compilation
    */
   public void setDestinationPath( String path )
   { 
      // The stored path is normalised to the platform separator. process() strips it as a prefix
      // from generated file names, so it must match how those names start.
      destinationPath = path.replace('/', File.separatorChar);
      javac.setDestinationPath(destinationPath); 
   }
   
   /**
    * <BR>Defines the ejbs to be generated.
    * The bean list contains EJBs <ejb-name> entries.
    *
    * @param l the list of bean names.
    */
   public void setEjbList( ArrayList l )
   { ejbList = l; }
   
   /**
    * <BR>Defines the classloader used by the zenvizo generator.
    *
    * @param cl the classloader to use.
    */
   public void setClassLoader( ClassLoader cl )
   { classLoader = cl; }
   
   /**
    * <BR>Processes classes to generation.
    *
    * @exception Exception thrown if errors occurs.
    */
   public void process()
   throws Exception
   {
      // Without a loader set here, the generator keeps whatever loader it already has.
      if( classLoader != null ) generator.setClassLoader(classLoader);
      // Generates classes
      generator.generate(ejbList, destinationPath, rmiType);
      
      // Each run builds a new map keyed by generated source path. A null value means that file
      // compiled.
      ArrayList files = generator.getGeneratedFiles();
      errorMess       = new HashMap();
      for( int i = 0; i < files.size(); i++ )
      {
         if( generator.verbose || generator.debug )
            System.err.println("Compiling " + files.get(i));
         if( javac.compile( (String)files.get(i) ) )
            errorMess.put(files.get(i), null);
         else
            errorMess.put(files.get(i), javac.getErrors());
         // Errors are printed whenever verbose is on, even for a file that compiled.
         if( generator.verbose )
         {
            String[] errors = javac.getErrors();
            for( int l = 0; errors != null && l < errors.length; l++ )
               System.err.println(errors[l]);
         }
      }
      
      // Only jrmp and iiop run rmic. The map is replaced here, so getErrorMessages() then holds
      // only the rmic entries, keyed by class name, and the javac results above are dropped.
      if( type.equals("jrmp") || type.equals("iiop") )
      {
         errorMess       = new HashMap();
         // generate stubs and skel
         for( int i = 0; i < files.size(); i++ )
         {  
            // A new Rmic is made for each file. The boolean selects iiop output and keep is passed
            // on.
            rmic        = new Rmic(destinationPath, keep, type.equals("iiop"), generator.verbose);
            rmic.setClassPath(generator.getClassPath());
            // A source path becomes a class name. With destinationPath "out" and file
            // "out/pkg/FooImpl.java", the steps give "/pkg/FooImpl.java", then "pkg/FooImpl.java",
            // then "pkg/FooImpl", then "pkg.FooImpl".
            String cl = (String) files.get(i);
            if( cl.startsWith(destinationPath)) 
               cl = cl.substring(destinationPath.length());
            if( cl.startsWith(".")) cl = cl.substring(1);
            if( cl.startsWith(File.separator)) cl = cl.substring(1);
            if( cl.endsWith(".java")) cl = cl.substring(0, cl.length()-5);
            else if( cl.endsWith(".jav")) cl = cl.substring(0, cl.length()-4);
            cl = cl.replace(File.separatorChar, '.');            
            if( generator.verbose || generator.debug )
               System.err.println("Launch Rmic " + cl);
            if( rmic.compile(cl, null) )
                  errorMess.put(cl, null);
            else
                  errorMess.put(cl, rmic.getErrors());
         }
      }

      // Sources are removed only after both javac and rmic have run on them. The result of
      // delete() is not checked.
      if( !keep ) // remove generated source
      {
         for( int i = 0; i < files.size(); i++ )
         {
            if( generator.getVerbose() || generator.getDebug() )
               System.err.println("Removing file " + files.get(i));
            new File((String) files.get(i)).delete();
         }
      }
      
      // clientClass values are paths to class files. A value under destinationPath names a
      // generated class; any other value is a resource path relative to a class path root, like
      // the ones added below.
      if( clientName != null )
      {
         // jrmp (2) and acp (0) clients need the transaction classes
         if( rmiType == 2 || rmiType == 0  )
         {
            generator.clientClass.put("zenvizo/transaction/AcpTxProxy.class".replace('/', File.separatorChar), 
            "zenvizo/transaction/AcpTxProxy.class".replace('/', File.separatorChar));
            generator.clientClass.put("zenvizo/transaction/TransactionFactory.class".replace('/', File.separatorChar), 
            "zenvizo/transaction/TransactionFactory.class".replace('/', File.separatorChar));
            generator.clientClass.put("zenvizo/transaction/TxContext.class".replace('/', File.separatorChar), 
            "zenvizo/transaction/TxContext.class".replace('/', File.separatorChar));
            generator.clientClass.put("zenvizo/transaction/TxId.class".replace('/', File.separatorChar), 
            "zenvizo/transaction/TxId.class".replace('/', File.separatorChar));
            generator.clientClass.put("zenvizo/transaction/TxProxy.class".replace('/', File.separatorChar), 
            "zenvizo/transaction/TxProxy.class".replace('/', File.separatorChar));
            generator.clientClass.put("zenvizo/transaction/UserTransactionImpl.class".replace('/', File.separatorChar), 
            "zenvizo/transaction/UserTransactionImpl.class".replace('/', File.separatorChar));
         }
         // acp clients also need the acp client classes
         if( rmiType == 0 )
         {
            generator.clientClass.put("zenvizo/client/AcpEJBHome.class".replace('/', File.separatorChar), 
            "zenvizo/client/AcpEJBHome.class".replace('/', File.separatorChar));
            generator.clientClass.put("zenvizo/client/AcpEJBMetaData.class".replace('/', File.separatorChar), 
            "zenvizo/client/AcpEJBMetaData.class".replace('/', File.separatorChar));
            generator.clientClass.put("zenvizo/client/AcpEJBObject.class".replace('/', File.separatorChar), 
            "zenvizo/client/AcpEJBObject.class".replace('/', File.separatorChar));
            generator.clientClass.put("zenvizo/client/AcpHandle.class".replace('/', File.separatorChar), 
            "zenvizo/client/AcpHandle.class".replace('/', File.separatorChar));
            generator.clientClass.put("zenvizo/client/AcpHomeHandle.class".replace('/', File.separatorChar), 
            "zenvizo/client/AcpHomeHandle.class".replace('/', File.separatorChar));
            generator.clientClass.put("zenvizo/client/AcpMethod.class".replace('/', File.separatorChar), 
            "zenvizo/client/AcpMethod.class".replace('/', File.separatorChar));
         }
         // Each value becomes a relative entry name with the platform separator. For
         // "out/pkg/FooStub.class" with destinationPath "out", the entry is "pkg/FooStub.class". A
         // linear scan drops duplicates, so each name is written once.
         Iterator   it = generator.clientClass.values().iterator();
         ArrayList  cli = new ArrayList();
         while( it.hasNext() ) 
         {
            String s = (String) it.next();
            if( s.startsWith(destinationPath)) {
               String t = s.substring(destinationPath.length());
               if( t.startsWith(".")) t = t.substring(1);
               if( t.startsWith("/") || t.startsWith(File.separator)) t = t.substring(1);
            	t = t.replace('/', File.separatorChar);
	            boolean found = false;
	            for(int i = 0; i < cli.size(); i++) {
	               String x = (String)cli.get(i);
	               if( x.equals(t)){
	                  found = true;
	                  break;
		            }
	            }
	            if( !found ) cli.add(t);               
            } else { 
            	s = s.replace('/', File.separatorChar);
	            boolean found = false;
	            for(int i = 0; i < cli.size(); i++) {
	               String x = (String)cli.get(i);
	               if( x.equals(s)){
	                  found = true;
	                  break;
		            }
              }
	            if( !found ) cli.add(s);
            }
         }
         // The staging directory sits under the working directory and is named after this object's
         // hash code, e.g. "./mytmp-12345/". It is removed after the JAR is built.
         String  tmpDir = "./mytmp-"+hashCode()+"/";
         for(int i = 0; i < cli.size(); i++) {
            if( generator.getDebug() )
               System.err.println("adding file " + cli.get(i) + " in archive");
            // A class that fails to copy is reported and skipped, and the JAR is still built from
            // the others.
            try {
               writeClass(tmpDir+cli.get(i), (String)cli.get(i));
            } catch( IOException e ) {
            	 e.printStackTrace();
            }
         }
         // now construct jar all cli's in 
         for(int i = 0; i < cli.size(); i++) {
            String s = (String) cli.get(i);
            cli.set(i, tmpDir+s);
         }
         JarUtility.CreateJar(clientName, cli, tmpDir);
         FileUtility.RemoveDirectory(new File(tmpDir.replace('/', File.separatorChar)));
      }
   }
   
   /**
    * Writes a classes to filename.
    * @param fileName the filename of the class to write
    * @param className the classname of the class to write
    * @exception IOException thrown on errors
    */
   private void writeClass( String fileName, String className )
   throws IOException
   {
      // The class is read from the loader set by setClassLoader, else from this class's own loader,
      // else from the system class loader, as a resource named with '/'. The bytes are copied to
      // fileName.
      InputStream		is;
      ClassLoader 	loader = classLoader != null ? classLoader : getClass().getClassLoader();

      if( loader == null ) {
         is = ClassLoader.getSystemResourceAsStream(className.replace(File.separatorChar, '/'));
      } else {
         is = loader.getResourceAsStream(className.replace(File.separatorChar, '/'));    
      }

      // A missing class is printed in verbose or debug mode, and thrown as an IOException.
      if( is == null ) {
         if( generator.getVerbose() || generator.getDebug() )
            System.err.println("cannot find class " + className);
         throw new IOException("cannot find class " + className);
      }
         // Parent directories are created first because the staging tree does not exist until the
         // first file is written.
         File dir = new File(fileName.replace('/', File.separatorChar)).getParentFile();
      dir.mkdirs();
      FileOutputStream	fos = null;
      int               l;
      byte []           buff = new byte[4096];
      
      try {
         fos = new FileOutputStream(fileName.replace('/', File.separatorChar));
         // The loop stops when read returns 0 or -1.
         while( (l = is.read(buff)) > 0 )
            fos.write(buff, 0, l);
      } finally {
         if( fos != null ) fos.close();
         is.close();
      }
   }

   /**
    * <BR>Returns the HashMap containing the error messages collected during
    * compilations, keyed by file or class name. A null value means that no
    * error was encountered for that entry.
    *
    * @return the errors collected during compilations.
    */
   public HashMap getErrorMessages()
   { return errorMess; }
   
   /**
    * Command line entry point of the generator.
    *  <pre>
    *  Usage: Generator <options> EjbJar_XML_file
    *  </pre>
    */
   public static void main(String []args)
   {
      // With no -type option, type stays "" and the Generator constructor throws
      // UnsupportedOperationException.
      String              type = "";
      String              sourcePath   = null;
      String              destinationPath  = ".";
      String              classPath    = null;
      String              packageName  = null;
      String              clientName	= null;
      boolean             verbose      = false;
      boolean             debug        = false;
      boolean             nowarn       = false;
      boolean             keep				= false;
      ArrayList				list			= null;
      String              ejbJarFile      = "";
      
      if( args.length == 0 )
      {
         printUsage();
         return;
      }
      
      // Each option that takes a value consumes the next argument; one given last without its value
      // prints the usage. Any argument that is not a known option is taken as the EjbJar file, and
      // the last one wins.
      try {
      for( int i = 0; i < args.length; i++ )
         if( args[i].equals("-type") ) {
            type = args[++i];
         } else if( args[i].equals("-sourcepath") ) {
            sourcePath = args[++i];
         } else if( args[i].equals("-d") ) {
            destinationPath = args[++i];
         } else if( args[i].equals("-classpath") ) {
            classPath = args[++i];
         } else if( args[i].equals("-package") ) {
            packageName = args[++i];
         } else if( args[i].equals("-client") ) {
            clientName = args[++i];
         } else if( args[i].equals("-verbose") ) {
            verbose = true;
         } else if( args[i].equals("-v") ) {
            debug = true;
         } else if( args[i].equals("-nowarn") ) {
            nowarn = true;
         } else if( args[i].equals("-keep") ) {
            keep = true;
         } else if( args[i].equals("-l") ) {
				 // The value "-" leaves list null, the same as not giving -l. Otherwise names are
				 // split on commas.
				 String li = args[++i];
				 if( ! "-".equals(li) ) {
					list = new ArrayList();
					StringParser sp = new StringParser(li, ',');
					while( sp.hasMoreTokens() ) {
						list.add( sp.nextToken() );
					}
				 }
         } else {
            ejbJarFile = args[i];
         }
      } catch( ArrayIndexOutOfBoundsException e ) {
         printUsage();
         return;
      }
      
      if( ejbJarFile.equals("") )
      {
         printUsage();
         return;
      }
      
      Generator generator = new Generator(type);
      
      generator.setDebug(debug);
      generator.setVerbose(verbose);
      generator.setNowarn(nowarn);
      generator.setKeep(keep);
      // A sourcepath that was not given is passed on as null.
      generator.setSourcePath(sourcePath);
      generator.setDestinationPath(destinationPath);
      generator.setClassPath(classPath);
      generator.setPackageName(packageName);
      generator.setClientName(clientName);
      generator.setEjbList(list);

      byte []  buff;

      try {
         buff = FileContent.getContent(ejbJarFile);
      } catch( java.io.IOException e ) {
         System.err.println( e.getMessage());
         return;
      }
      
      try
      {
         // The descriptor is loaded the same way the class comment describes.
         DeployDescriptor.setXCatalog(null);
         EjbJar   ejb = (EjbJar)new XMLJava().convert(buff, new EjbJar());
         
         generator.setEjbJar(ejb);
         generator.process();
         
         // Only entries with a non-null error array are printed, so a clean run prints nothing.
         HashMap  h  = generator.getErrorMessages();
         Iterator it = h.keySet().iterator();
         while( it.hasNext() )
         {
            String  s = (String)it.next();
            String errors[] = (String[]) h.get(s);
            if( errors != null )
            {
               System.err.println(s + " error's:");
               for( int i = 0; i < errors.length; i++ )
                  System.err.println("\t" + errors[i]);
            }
         }
      }
      catch( Exception e )
      {
         e.printStackTrace();
      }
   }

   /**
    * <BR>Prints an string to explain <b>Generator</b> tool options...
    */
   static void printUsage()
   {
      System.err.println("Usage: Generator <options> EjbJar_XML_file");
      System.err.println("where <options> includes:");
      System.err.println("\t-v                     verbose");
      System.err.println("\t-type                  acp | jrmp | iiop | local");
      System.err.println("\t-keep                  Do not delete generated source files");
      System.err.println("\t-nowarn                Generates no warnings");
      System.err.println("\t-verbose               Output messages about what the compiler is doing");
      System.err.println("\t-classpath <path>      Specifies input class files");
      System.err.println("\t-sourcepath <path>     Specifies user source files");
      System.err.println("\t-package <name>        Specifies package name");
      System.err.println("\t-d <directory>         Specifies where to write generated class files");
      System.err.println("\t-client <jar name>     Specifies the client JAR file name");
      System.err.println("\t-l <list>              Comma separated bean list to be generated");
   }
   
}
