/*
 * Generates the source of a session bean's two ACP client stubs: generateBean loads the home and
 * remote interfaces, builds each stub's header and constructor in a StringBuffer, and lets methods
 * append one forwarding method per interface method. It then writes the text with writeSource and
 * registers the interfaces and both stubs as client classes.
 */
package zenvizo.tools;

import java.lang.reflect.Method;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;

import zenvizo.server.deploy.Session;

/**
 * Writes the ACP client stubs of a session bean: &lt;Home&gt;AcpStub extends AcpEJBHome with a
 * constructor (String url), &lt;Remote&gt;AcpStub extends AcpEJBObject with a constructor
 * (AcpHandle); each method of the interface is sent through the runtime's invoke.
 */
public class AcpStubGenerator extends AbstractGenerator {

   public AcpStubGenerator() {}

   void generateBean( Session s, String destinationPath, int rmiType )
   throws Exception
   {
      Class  home = load(s.getHome());
      Class  remote = load(s.getRemote());
      String pkg = packageOf(home);
      String homeStub = home.getSimpleName() + "AcpStub";
      String remoteStub = remote.getSimpleName() + "AcpStub";

      StringBuffer sb = new StringBuffer();
      sb.append("public class " + homeStub + " extends zenvizo.client.AcpEJBHome implements " + type(home) + "\n{\n");
      sb.append("   public " + homeStub + "(String url)\n   {\n      super(url, " + type(home) + ".class, " + type(remote) + ".class);\n   }\n");
      methods(sb, methods(home, EJBHome.class));
      writeSource(destinationPath, pkg, homeStub, sb.append("}\n").toString());

      // A fresh buffer, so the remote stub's text holds nothing of the home stub's.
      sb = new StringBuffer();
      sb.append("public class " + remoteStub + " extends zenvizo.client.AcpEJBObject implements " + type(remote) + "\n{\n");
      sb.append("   public " + remoteStub + "(zenvizo.client.AcpHandle handle)\n   {\n      super(handle, " + type(remote) + ".class);\n   }\n");
      methods(sb, methods(remote, EJBObject.class));
      writeSource(destinationPath, pkg, remoteStub, sb.append("}\n").toString());

      addClientClass(home);
      addClientClass(remote);
      // Both stubs are written into the home interface's package, so the remote stub is qualified
      // with pkg too.
      addClientClass(destinationPath, qualify(pkg, homeStub));
      addClientClass(destinationPath, qualify(pkg, remoteStub));
   }

   static void methods( StringBuffer sb, Method[] m )
   {
      for( int i = 0; i < m.length; i++ )
      {
         Class  r = m[i].getReturnType();
         String call = "invoke(\"" + m[i].getName() + "\", " + parameterTypes(m[i]) + ", new Object[] {" + arguments(m[i]) + "});\n";
         sb.append("\n" + declaration(m[i]) + "\n   {\n      ");
         // Void methods get a bare invoke call; other methods return invoke's result through the
         // cast castType gives for the return type.
         sb.append((r == void.class ? "" : "return (" + castType(r) + ") ") + call + "   }\n");
      }
   }
}
