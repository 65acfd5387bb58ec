package zenvizo.tools;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import zenvizo.util.FileUtility;

/**
 * Makes the stubs of a remote object class into the destination path, as the JDK's rmic did.
 * For iiop the stubs and ties come from the GlassFish rmic (org.glassfish.rmic.Main), run in
 * process. That rmic no longer makes JRMP stubs, so for jrmp the 1.2 stub (&lt;Class&gt;_Stub,
 * calling RemoteRef.invoke with each method's hash) is written here and compiled with Javac5.
 */
public class Rmic {

   String    destinationPath;
   boolean   keep;
   boolean   iiop;
   boolean   verbose;
   String    classPath;
   ArrayList errors = new ArrayList();

   public Rmic( String destinationPath, boolean keep, boolean iiop, boolean verbose )
   {
      this.destinationPath = destinationPath;
      this.keep = keep;
      this.iiop = iiop;
      this.verbose = verbose;
   }

   public void setClassPath( String path ) { classPath = path; }

   /**
    * Makes the stubs of className, found in the destination path, the class path set, classPath
    * (may be null) or the JVM class path.
    *
    * @return true when the stubs were made; getErrors() then holds rmic's messages
    */
   public boolean compile( String className, String classPath )
   {
      errors.clear();
      String path = buildPath(classPath);
      try {
         return iiop ? iiop(className, path) : jrmp(className, path);
      } catch( Throwable t ) {
         errors.add("Error: " + t);
         return false;
      }
   }

   public String[] getErrors()
   { return (String[]) errors.toArray(new String[0]); }

   boolean iiop( String className, String path ) throws IOException
   {
      ArrayList args = new ArrayList();
      args.add("-iiop");
      args.add("-d");
      args.add(destinationPath);
      args.add("-classpath");
      args.add(path);
      if( keep ) args.add("-keep");
      if( verbose ) args.add("-verbose");
      args.add(className);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      boolean ok = new org.glassfish.rmic.Main(out, "rmic").compile((String[]) args.toArray(new String[0]));
      BufferedReader in = new BufferedReader(new StringReader(out.toString()));
      String line;
      while( (line = in.readLine()) != null )
         if( line.length() > 0 ) errors.add(line);
      return ok;
   }

   boolean jrmp( String className, String path ) throws Exception
   {
      Class c;
      try {
         c = Class.forName(className, false, new URLClassLoader(AbstractGenerator.toURLs(path), getClass().getClassLoader()));
      } catch( ClassNotFoundException e ) {
         errors.add("Error: Class " + className + " not found.");
         return false;
      }
      // the remote interfaces of c and of its superclasses
      ArrayList ifaces = new ArrayList();
      for( Class k = c; k != null; k = k.getSuperclass() ) {
         Class[] in = k.getInterfaces();
         for( int i = 0; i < in.length; i++ )
            if( java.rmi.Remote.class.isAssignableFrom(in[i]) && in[i] != java.rmi.Remote.class && !ifaces.contains(in[i]) ) ifaces.add(in[i]);
      }
      if( ifaces.isEmpty() ) {
         errors.add("Error: Class " + className + " does not implement an interface that extends java.rmi.Remote.");
         return false;
      }
      Map methods = new LinkedHashMap();
      for( int i = 0; i < ifaces.size(); i++ ) {
         Method[] m = ((Class) ifaces.get(i)).getMethods();
         for( int j = 0; j < m.length; j++ )
            methods.putIfAbsent(m[j].getName() + AbstractGenerator.descriptor(m[j]), m[j]);
      }

      String name = c.getSimpleName() + "_Stub";
      StringBuffer sb = new StringBuffer();
      if( c.getPackageName().length() > 0 ) sb.append("package " + c.getPackageName() + ";\n\n");
      sb.append("public final class " + name + " extends java.rmi.server.RemoteStub implements ");
      for( int i = 0; i < ifaces.size(); i++ )
         sb.append(i == 0 ? "" : ", ").append(AbstractGenerator.type((Class) ifaces.get(i)));
      sb.append("\n{\n   private static final long serialVersionUID = 2;\n\n");
      Method[] m = (Method[]) methods.values().toArray(new Method[0]);
      StringBuffer init = new StringBuffer("   static {\n      try {\n");
      StringBuffer body = new StringBuffer();
      for( int i = 0; i < m.length; i++ ) {
         Class r = m[i].getReturnType();
         sb.append("   private static java.lang.reflect.Method $method_" + i + ";\n");
         init.append("         $method_" + i + " = " + AbstractGenerator.type(m[i].getDeclaringClass()) + ".class.getMethod(\"");
         init.append(m[i].getName() + "\", " + AbstractGenerator.parameterTypes(m[i]) + ");\n");
         body.append("\n" + AbstractGenerator.declaration(m[i]) + "\n   {\n      try {\n         ");
         String call = "ref.invoke(this, $method_" + i + ", " + (m[i].getParameterCount() == 0 ? "null" : "new Object[] {" + AbstractGenerator.arguments(m[i]) + "}") + ", " + hash(m[i]) + "L)";
         if( r == void.class ) body.append(call + ";\n");
         else body.append("return (" + AbstractGenerator.castType(r) + ") " + call + ";\n");
         body.append("      } catch( Exception e ) {\n         if( e instanceof RuntimeException ) throw (RuntimeException) e;\n");
         Class[] ex = m[i].getExceptionTypes();
         for( int j = 0; j < ex.length; j++ )
            body.append("         if( e instanceof " + AbstractGenerator.type(ex[j]) + " ) throw (" + AbstractGenerator.type(ex[j]) + ") e;\n");
         body.append("         throw new java.rmi.UnexpectedException(\"undeclared checked exception\", e);\n      }\n   }\n");
      }
      init.append("      } catch( NoSuchMethodException e ) {\n         throw new NoSuchMethodError(\"stub class initialization failed\");\n      }\n   }\n");
      sb.append("\n" + init + "\n   public " + name + "(java.rmi.server.RemoteRef ref)\n   {\n      super(ref);\n   }\n" + body + "}\n");

      String file = destinationPath + File.separator + c.getName().replace('.', File.separatorChar) + "_Stub.java";
      if( verbose ) System.err.println("[rmic writing " + file + "]");
      FileUtility.WriteFile(file, sb.toString());
      Javac5 javac = new Javac5();
      javac.setClassPath(path);
      javac.setDestinationPath(destinationPath);
      javac.setNowarn(true);
      javac.setParameter("-proc:none", null, false, true);
      boolean ok = javac.compile(file);
      if( !ok ) errors.addAll(java.util.Arrays.asList(javac.getErrors()));
      if( !keep ) new File(file).delete();
      return ok;
   }

   /**
    * The hash of a method that JRMP calls carry: the first 8 bytes, least significant first, of the
    * SHA-1 digest of the method's name and descriptor written by writeUTF.
    */
   static long hash( Method m ) throws Exception
   {
      MessageDigest md = MessageDigest.getInstance("SHA");
      DataOutputStream out = new DataOutputStream(new DigestOutputStream(new ByteArrayOutputStream(), md));
      out.writeUTF(m.getName() + AbstractGenerator.descriptor(m));
      out.flush();
      byte[] d = md.digest();
      long h = 0;
      for( int i = 0; i < 8; i++ )
         h += ((long) (d[i] & 0xFF)) << (i * 8);
      return h;
   }

   /**
    * The destination path, the class paths given and the JVM class path, with the Class-Path of
    * the JVM's jar manifests (as in a launcher jar) spelled out, for rmic reads no manifest.
    */
   String buildPath( String extra )
   {
      StringBuffer sb = new StringBuffer(destinationPath);
      if( classPath != null ) sb.append(File.pathSeparator).append(classPath);
      if( extra != null ) sb.append(File.pathSeparator).append(extra);
      return sb.append(jvmPath()).toString();
   }

   private static String jvmPath;

   /**
    * The JVM class path, each entry after a path separator, with the Class-Path of its jar
    * manifests spelled out. Made once, for it opens every jar and Generator runs a Rmic per file.
    */
   private static synchronized String jvmPath()
   {
      if( jvmPath == null ) {
         StringBuffer sb = new StringBuffer();
         StringTokenizer st = new StringTokenizer(System.getProperty("java.class.path"), File.pathSeparator);
         while( st.hasMoreTokens() ) {
            File f = new File(st.nextToken());
            sb.append(File.pathSeparator).append(f.getPath());
            if( !f.isFile() ) continue;
            try {
               JarFile jar = new JarFile(f);
               try {
                  Manifest mf = jar.getManifest();
                  String cp = mf == null ? null : mf.getMainAttributes().getValue("Class-Path");
                  StringTokenizer ct = new StringTokenizer(cp == null ? "" : cp);
                  while( ct.hasMoreTokens() )
                     sb.append(File.pathSeparator).append(new File(new URL(f.toURI().toURL(), ct.nextToken()).toURI()).getPath());
               } finally {
                  jar.close();
               }
            } catch( Exception e ) {
               // not a jar, or an entry that is no file: left out
            }
         }
         jvmPath = sb.toString();
      }
      return jvmPath;
   }
}
