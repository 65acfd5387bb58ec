/*
 * Stand-in for the host of the web services: the Axis 1.4 web application deployed in a servlet
 * container at http://localhost:8080/axis, and the Tomcat manager's text interface that reloads it
 * (/manager/reload?path=/axis, basic auth admin/admin). It runs Axis's own AxisServlet and
 * AdminServlet on embedded Tomcat 9; the document root is <zenvizo.base>/axis, whose WEB-INF/classes,
 * WEB-INF/lib and WEB-INF/server-config.wsdd a reload picks up again. Axis, the libraries it needs and
 * the product's web-side classes (zenvizo.server.*) are taken from this program's class path and
 * mounted in the web application, as the real one holds them in its WEB-INF/lib.
 *
 * usage: AxisHost [-port 8080] [-base <zenvizo.base>] [-u admin] [-p admin]
 */
package stubs.axis;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.JarResourceSet;
import org.apache.catalina.webresources.StandardRoot;

import zenvizo.util.FileUtility;

public class AxisHost {
	/** A class of each library of the web application: Axis, what it needs, the product's web side */
	static final String[] WEB_LIBS={"org.apache.axis.transport.http.AxisServlet","javax.xml.rpc.Service",
		"javax.xml.soap.SOAPMessage","javax.wsdl.Definition","org.apache.commons.discovery.tools.DiscoverSingleton",
		"org.apache.commons.logging.LogFactory","zenvizo.server.WebsvcEjbProxy"};
	Tomcat tomcat;
	Context axis;
	int port;
	File work;

	/**
	 * Starts Tomcat on the port (0: a free one) with /axis on docBase and /manager.
	 */
	public static AxisHost start(int port, String docBase, String user, String password) throws Exception {
		AxisHost h=new AxisHost();
		File root=new File(docBase).getAbsoluteFile();
		new File(root,"WEB-INF/lib").mkdirs();
		new File(root,"WEB-INF/classes").mkdirs();
		File work=h.work=new File(System.getProperty("java.io.tmpdir"),"axishost-"+ProcessHandle.current().pid()+"-"+port);
		h.tomcat=new Tomcat();
		h.tomcat.setBaseDir(work.getPath());
		h.tomcat.setPort(port);
		h.tomcat.getConnector().setProperty("address","127.0.0.1");

		h.axis=h.tomcat.addContext("/axis",root.getPath());
		// The libraries of the real web application's WEB-INF/lib, so that a reload renews them too
		WebResourceRoot res=new StandardRoot(h.axis);
		Set seen=new HashSet();
		for (int i=0; i<WEB_LIBS.length; ++i) {
			try {
				File f=new File(Class.forName(WEB_LIBS[i]).getProtectionDomain().getCodeSource().getLocation().toURI());
				if (seen.add(f))
					res.addPostResources(f.isDirectory() ? new DirResourceSet(res,"/WEB-INF/classes",f.getPath(),"/")
						: new JarResourceSet(res,"/WEB-INF/classes",f.getPath(),"/"));
			}
			catch (ClassNotFoundException x) {
			}
		}
		h.axis.setResources(res);
		// A reload forgets the servlets, as if they came from web.xml: they are added at each start
		h.axis.addLifecycleListener(new LifecycleListener() {
			public void lifecycleEvent(LifecycleEvent e) {
				if (Lifecycle.CONFIGURE_START_EVENT.equals(e.getType()))
					addAxisServlets(h.axis);
			}
		});

		Context mgr=h.tomcat.addContext("/manager",null);
		Tomcat.addServlet(mgr,"manager",new Manager(h,user,password));
		mgr.addServletMappingDecoded("/*","manager");

		h.tomcat.start();
		h.port=h.tomcat.getConnector().getLocalPort();
		if (h.port<0) {
			h.stop();
			throw new IllegalStateException("port "+port+" is in use");
		}
		return h;
	}

	static void addAxisServlets(Context ctx) {
		Wrapper w=Tomcat.addServlet(ctx,"AxisServlet","org.apache.axis.transport.http.AxisServlet");
		w.setLoadOnStartup(1);
		ctx.addServletMappingDecoded("/servlet/AxisServlet","AxisServlet");
		ctx.addServletMappingDecoded("/services/*","AxisServlet");
		ctx.addServletMappingDecoded("*.jws","AxisServlet");
		w=Tomcat.addServlet(ctx,"AdminServlet","org.apache.axis.transport.http.AdminServlet");
		w.setLoadOnStartup(100);
		ctx.addServletMappingDecoded("/servlet/AdminServlet","AdminServlet");
	}

	public int getPort() {
		return port;
	}

	public void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
		FileUtility.RemoveDirectory(work);
	}

	/**
	 * The manager's text interface, reload only: "OK - ..." or "FAIL - ..." on the first line.
	 */
	static class Manager extends HttpServlet {
		AxisHost host;
		String auth;

		Manager(AxisHost h, String user, String password) {
			host=h;
			auth="Basic "+Base64.getEncoder().encodeToString((user+":"+password).getBytes(StandardCharsets.UTF_8));
		}

		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
			if (!auth.equals(req.getHeader("Authorization"))) {
				res.setHeader("WWW-Authenticate","Basic realm=\"Tomcat Manager Application\"");
				res.sendError(401);
				return;
			}
			res.setContentType("text/plain;charset=utf-8");
			String cmd=req.getPathInfo();
			String path=req.getParameter("path");
			if ("/reload".equals(cmd) || "/text/reload".equals(cmd)) {
				if (!host.axis.getPath().equals(path)) {
					res.getWriter().println("FAIL - No context exists named ["+path+"]");
					return;
				}
				host.axis.reload();
				res.getWriter().println("OK - Reloaded application at context path ["+path+"]");
			} else
				res.getWriter().println("FAIL - Unknown command ["+cmd+"]");
		}
	}

	public static void main(String[] args) throws Exception {
		int port=8080;
		String base=System.getProperty("zenvizo.base",".");
		String user="admin", password="admin";
		for (int i=0; i<args.length-1; i+=2) {
			if ("-port".equals(args[i]))
				port=Integer.parseInt(args[i+1]);
			else if ("-base".equals(args[i]))
				base=args[i+1];
			else if ("-u".equals(args[i]))
				user=args[i+1];
			else if ("-p".equals(args[i]))
				password=args[i+1];
		}
		AxisHost h=start(port,base+File.separator+"axis",user,password);
		System.out.println("Axis at http://localhost:"+h.getPort()+"/axis/services/ ("+new File(base,"axis").getAbsolutePath()+")");
		h.tomcat.getServer().await();
	}
}
