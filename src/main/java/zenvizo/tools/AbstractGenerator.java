package zenvizo.tools;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import zenvizo.server.deploy.EjbJar;
import zenvizo.server.deploy.Session;
import zenvizo.util.FileUtility;

/**
 * Base of the generators of Generator: reads the session beans of an ejb-jar, loads their classes
 * and writes one Java source a generated class. Each subclass writes the classes of one protocol.
 */
public abstract class AbstractGenerator {

   EjbJar      ejbJar;
   boolean     verbose = false;
   boolean     debug = false;
   String      classPath;
   String      packageName;
   ClassLoader classLoader;
   ArrayList   generatedFiles = new ArrayList();
   /**
    * Class files a client needs, as paths: generated ones start with the destination path, the
    * others are resource paths relative to a class path root.
    */
   Map         clientClass = new HashMap();

   public void setEjbJar( EjbJar e ) { ejbJar = e; }

   public void setDebug( boolean b ) { debug = b; }

   public boolean getDebug() { return debug; }

   public void setVerbose( boolean b ) { verbose = b; }

   public boolean getVerbose() { return verbose; }

   public void setClassPath( String p ) { classPath = p; }

   public String getClassPath() { return classPath; }

   public void setPackageName( String p ) { packageName = p; }

   public void setClassLoader( ClassLoader cl ) { classLoader = cl; }

   public ArrayList getGeneratedFiles() { return generatedFiles; }

   /**
    * Writes the sources of the session beans named in ejbList (all of them when null).
    *
    * @param rmiType 0 acp, 1 iiop, 2 jrmp, 3 local
    */
   public void generate( ArrayList ejbList, String destinationPath, int rmiType )
   throws Exception
   {
      generatedFiles = new ArrayList();
      Session[] beans = ejbJar.getEnterpriseBeans() == null ? null : ejbJar.getEnterpriseBeans().getSession();
      if( beans == null ) beans = new Session[0];
      for( int i = 0; ejbList != null && i < ejbList.size(); i++ )
         if( !(ejbJar.getEjb((String) ejbList.get(i)) instanceof Session) )
            throw new Exception(ejbList.get(i) + ": no such session bean");
      if( classLoader == null )
         classLoader = classPath == null ? Thread.currentThread().getContextClassLoader() : new URLClassLoader(toURLs(classPath), getClass().getClassLoader());
      for( int i = 0; i < beans.length; i++ )
      {
         if( ejbList != null && !ejbList.contains(beans[i].getEjbName()) ) continue;
         // a bean with no remote view has nothing to generate
         if( beans[i].getHome() == null || beans[i].getRemote() == null ) continue;
         if( verbose || debug )
            System.err.println("Generating bean " + beans[i].getEjbName());
         generateBean(beans[i], destinationPath, rmiType);
      }
   }

   /**
    * Writes the sources of one bean.
    */
   abstract void generateBean( Session bean, String destinationPath, int rmiType ) throws Exception;

   Class load( String name ) throws ClassNotFoundException
   { return Class.forName(name, false, classLoader); }

   /** the package of the generated classes: the one set, or that of c */
   String packageOf( Class c )
   { return packageName != null ? packageName : c.getPackageName(); }

   static String qualify( String pkg, String name )
   { return pkg.length() == 0 ? name : pkg + "." + name; }

   /**
    * Writes the source of class name of package pkg under destinationPath, and returns its path.
    */
   String writeSource( String destinationPath, String pkg, String name, String body )
   throws java.io.IOException
   {
      String file = destinationPath + File.separator + qualify(pkg, name).replace('.', File.separatorChar) + ".java";
      if( verbose || debug )
         System.err.println("Writing " + file);
      FileUtility.WriteFile(file, (pkg.length() == 0 ? "" : "package " + pkg + ";\n\n") + body);
      generatedFiles.add(file);
      return file;
   }

   /** names a generated class for the client jar */
   void addClientClass( String destinationPath, String className )
   {
      String s = destinationPath + File.separator + className.replace('.', File.separatorChar) + ".class";
      clientClass.put(s, s);
   }

   /** names a class of the class path (an interface) for the client jar */
   void addClientClass( Class c )
   {
      String s = c.getName().replace('.', File.separatorChar) + ".class";
      clientClass.put(s, s);
   }

   /**
    * The methods of iface that are not declared by base (EJBHome or EJBObject), one a signature.
    */
   static Method[] methods( Class iface, Class base )
   {
      Map m = new LinkedHashMap();
      Method[] all = iface.getMethods();
      for( int i = 0; i < all.length; i++ )
      {
         if( all[i].getDeclaringClass().isAssignableFrom(base) ) continue;
         String key = all[i].getName() + descriptor(all[i]);
         m.putIfAbsent(key, all[i]);
      }
      return (Method[]) m.values().toArray(new Method[0]);
   }

   static String descriptor( Method m )
   {
      StringBuffer sb = new StringBuffer("(");
      Class[] p = m.getParameterTypes();
      for( int i = 0; i < p.length; i++ )
         sb.append(p[i].descriptorString());
      return sb.append(')').append(m.getReturnType().descriptorString()).toString();
   }

   /** the name of c in Java source */
   static String type( Class c )
   { return c.getCanonicalName(); }

   /** "public R name(P0 a0, ...) throws E, ..." */
   static String declaration( Method m )
   {
      StringBuffer sb = new StringBuffer("   public " + type(m.getReturnType()) + " " + m.getName() + "(");
      Class[] p = m.getParameterTypes();
      for( int i = 0; i < p.length; i++ )
         sb.append(i == 0 ? "" : ", ").append(type(p[i])).append(" a").append(i);
      sb.append(")");
      Class[] e = m.getExceptionTypes();
      for( int i = 0; i < e.length; i++ )
         sb.append(i == 0 ? " throws " : ", ").append(type(e[i]));
      return sb.toString();
   }

   /** "a0, a1, ..." */
   static String arguments( Method m )
   {
      StringBuffer sb = new StringBuffer();
      for( int i = 0; i < m.getParameterCount(); i++ )
         sb.append(i == 0 ? "" : ", ").append("a").append(i);
      return sb.toString();
   }

   /** "new Class[] {P0.class, ...}" */
   static String parameterTypes( Method m )
   {
      StringBuffer sb = new StringBuffer("new Class[] {");
      Class[] p = m.getParameterTypes();
      for( int i = 0; i < p.length; i++ )
         sb.append(i == 0 ? "" : ", ").append(type(p[i])).append(".class");
      return sb.append("}").toString();
   }

   /** the type an Object result is cast to before it is returned as type c (its wrapper when primitive) */
   static String castType( Class c )
   { return c.isPrimitive() ? java.lang.invoke.MethodType.methodType(c).wrap().returnType().getName() : type(c); }

   static URL[] toURLs( String path ) throws java.net.MalformedURLException
   {
      String[] p = path.split(File.pathSeparator);
      ArrayList l = new ArrayList();
      for( int i = 0; i < p.length; i++ )
         if( p[i].length() > 0 ) l.add(new File(p[i]).toURI().toURL());
      return (URL[]) l.toArray(new URL[0]);
   }
}
