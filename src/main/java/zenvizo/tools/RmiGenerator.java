package zenvizo.tools;

import java.lang.reflect.Method;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;

import zenvizo.server.deploy.Session;

/**
 * Writes the server objects of a session bean for jrmp, iiop and local: &lt;Home&gt;Impl implements
 * the home interface and creates instances of the bean class, each held by a &lt;Remote&gt;Impl that
 * implements the remote interface. For jrmp both extend UnicastRemoteObject, for iiop
 * PortableRemoteObject (rmic makes their stubs and ties); for local they are plain objects.
 */
public class RmiGenerator extends AbstractGenerator {

   public RmiGenerator() {}

   void generateBean( Session s, String destinationPath, int rmiType )
   throws Exception
   {
      Class   home = load(s.getHome());
      Class   remote = load(s.getRemote());
      Class   bean = load(s.getEjbClass());
      String  pkg = packageOf(home);
      String  homeImpl = home.getSimpleName() + "Impl";
      String  remoteImpl = remote.getSimpleName() + "Impl";
      String  base = rmiType == 2 ? " extends java.rmi.server.UnicastRemoteObject" : rmiType == 1 ? " extends javax.rmi.PortableRemoteObject" : "";
      String  unexport = rmiType == 2 ? "      unexportObject(this, true);\n" : rmiType == 1 ? "      unexportObject(this);\n" : "";

      // the remote object: business methods go to the bean instance
      StringBuffer sb = new StringBuffer();
      sb.append("public class " + remoteImpl + base + " implements " + type(remote) + "\n{\n");
      sb.append("   " + type(home) + " home;\n   " + type(bean) + " bean;\n\n");
      sb.append("   public " + remoteImpl + "(" + type(home) + " home, " + type(bean) + " bean) throws java.rmi.RemoteException\n");
      sb.append("   {\n      this.home = home;\n      this.bean = bean;\n   }\n");
      Method[] m = methods(remote, EJBObject.class);
      for( int i = 0; i < m.length; i++ )
      {
         sb.append("\n" + declaration(m[i]) + "\n   {\n      ");
         sb.append((m[i].getReturnType() == void.class ? "" : "return ") + "bean." + m[i].getName() + "(" + arguments(m[i]) + ");\n   }\n");
      }
      sb.append("\n   public javax.ejb.EJBHome getEJBHome()\n   { return home; }\n");
      sb.append("\n   public Object getPrimaryKey() throws java.rmi.RemoteException\n");
      sb.append("   { throw new java.rmi.RemoteException(\"a session bean has no primary key\"); }\n");
      sb.append("\n   public void remove() throws java.rmi.RemoteException, javax.ejb.RemoveException\n   {\n");
      if( hasMethod(bean, "ejbRemove") ) sb.append("      bean.ejbRemove();\n");
      sb.append(unexport + "   }\n");
      sb.append("\n   public javax.ejb.Handle getHandle() throws java.rmi.RemoteException\n");
      sb.append("   { throw new java.rmi.RemoteException(\"no handle\"); }\n");
      sb.append("\n   public boolean isIdentical(javax.ejb.EJBObject o)\n   { return equals(o); }\n}\n");
      writeSource(destinationPath, pkg, remoteImpl, sb.toString());

      // the home: create<X>(...) makes a bean, calls its ejbCreate<X>(...) and returns it in a new remote object
      sb = new StringBuffer();
      sb.append("public class " + homeImpl + base + " implements " + type(home) + "\n{\n");
      sb.append("   public " + homeImpl + "() throws java.rmi.RemoteException\n   {\n   }\n");
      m = methods(home, EJBHome.class);
      for( int i = 0; i < m.length; i++ )
      {
         String name = m[i].getName();
         sb.append("\n" + declaration(m[i]) + "\n   {\n");
         if( name.startsWith("create") ) {
            sb.append("      " + type(bean) + " bean = new " + type(bean) + "();\n");
            sb.append("      bean.ejbCreate" + name.substring(6) + "(" + arguments(m[i]) + ");\n");
            sb.append("      return (" + type(m[i].getReturnType()) + ") newRemote(bean);\n   }\n");
         } else {
            sb.append("      " + (m[i].getReturnType() == void.class ? "" : "return ") + "new " + type(bean) + "().ejbHome");
            sb.append(Character.toUpperCase(name.charAt(0)) + name.substring(1) + "(" + arguments(m[i]) + ");\n   }\n");
         }
      }
      // each generated file is compiled on its own, so the remote class is loaded by name
      sb.append("\n   Object newRemote(" + type(bean) + " bean) throws java.rmi.RemoteException\n   {\n      try {\n");
      sb.append("         return Class.forName(\"" + qualify(pkg, remoteImpl) + "\").getConstructors()[0].newInstance(new Object[] {this, bean});\n");
      sb.append("      } catch( java.lang.reflect.InvocationTargetException e ) {\n");
      sb.append("         throw new java.rmi.RemoteException(\"cannot create " + remoteImpl + "\", e.getCause());\n");
      sb.append("      } catch( ReflectiveOperationException e ) {\n");
      sb.append("         throw new java.rmi.RemoteException(\"cannot create " + remoteImpl + "\", e);\n      }\n   }\n");
      sb.append("\n   public javax.ejb.EJBMetaData getEJBMetaData() throws java.rmi.RemoteException\n");
      sb.append("   { throw new java.rmi.RemoteException(\"no meta data\"); }\n");
      sb.append("\n   public javax.ejb.HomeHandle getHomeHandle() throws java.rmi.RemoteException\n");
      sb.append("   { throw new java.rmi.RemoteException(\"no home handle\"); }\n");
      sb.append("\n   public void remove(javax.ejb.Handle h) throws java.rmi.RemoteException, javax.ejb.RemoveException\n");
      sb.append("   { h.getEJBObject().remove(); }\n");
      sb.append("\n   public void remove(Object key) throws java.rmi.RemoteException, javax.ejb.RemoveException\n");
      sb.append("   { throw new javax.ejb.RemoveException(\"a session bean has no primary key\"); }\n}\n");
      writeSource(destinationPath, pkg, homeImpl, sb.toString());

      // a client needs the interfaces and the stubs rmic makes: <Impl>_Stub for jrmp, and for
      // iiop _<Interface>_Stub in the package of each interface its methods return
      addClientClass(home);
      addClientClass(remote);
      if( rmiType == 2 ) {
         addClientClass(destinationPath, qualify(pkg, homeImpl) + "_Stub");
         addClientClass(destinationPath, qualify(pkg, remoteImpl) + "_Stub");
      } else if( rmiType == 1 ) {
         addClientClass(destinationPath, qualify(home.getPackageName(), "_" + home.getSimpleName() + "_Stub"));
         addClientClass(destinationPath, qualify(remote.getPackageName(), "_" + remote.getSimpleName() + "_Stub"));
         addClientClass(destinationPath, "javax.ejb._EJBHome_Stub");
         addClientClass(destinationPath, "javax.ejb._EJBObject_Stub");
      }
   }

   static boolean hasMethod( Class c, String name )
   {
      try {
         c.getMethod(name, new Class[0]);
         return true;
      } catch( NoSuchMethodException e ) {
         return false;
      }
   }
}
