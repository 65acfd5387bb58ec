/*
 * Compiles a package shop of two stateful session beans with javac, once complete and once with a
 * ClockBean lacking now(), writes an ejb-jar.xml naming both, then runs Generator for the jrmp,
 * iiop, local and acp types. Results are checked by the files produced, by loading generated
 * classes through a URLClassLoader over the output and compiled beans, by child JVMs, and by a
 * socket peer that answers ACP calls. A successful generate prints nothing, so its output must be
 * empty. main here is the entry point of the child JVM that jrmpStubsAnswerOverRmi starts, and
 * call is the reflective helper shared by the in-process and child checks.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.rmi.Remote;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.RemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvizo.client.AcpHandle;
import zenvizo.client.AcpMethod;
import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.EjbJar;
import zenvizo.util.JarUtility;

/** Generator on an ejb-jar of two session beans (Orders, Clock) whose classes the test compiles. */
class GeneratorTest {
	@TempDir static File dir;
	/**
	 * classes holds the complete beans, badClasses the variant without now(), ejbJar the
	 * descriptor; all are made once before the tests.
	 */
	static File classes, badClasses, ejbJar;

	/**
	 * Each row is a simple class name and its source without the package line, which compile adds;
	 * SessionAdapter gives both beans empty lifecycle methods.
	 */
	static final String[][] SOURCES = {
		{"Orders", "public interface Orders extends javax.ejb.EJBObject { String order(String item, int n) throws java.rmi.RemoteException; int total() throws java.rmi.RemoteException; }"},
		{"OrdersHome", "public interface OrdersHome extends javax.ejb.EJBHome { Orders create(String who) throws javax.ejb.CreateException, java.rmi.RemoteException; }"},
		{"OrdersBean", "public class OrdersBean extends SessionAdapter { String who; int total; public void ejbCreate(String who) { this.who = who; }"
			+ " public String order(String item, int n) { total += n; return who + \" ordered \" + n + \" \" + item; } public int total() { return total; } }"},
		{"Clock", "public interface Clock extends javax.ejb.EJBObject { long now() throws java.rmi.RemoteException; }"},
		{"ClockHome", "public interface ClockHome extends javax.ejb.EJBHome { Clock create() throws javax.ejb.CreateException, java.rmi.RemoteException; }"},
		{"ClockBean", "public class ClockBean extends SessionAdapter { public void ejbCreate() {} public long now() { return 42; } }"},
		{"SessionAdapter", "public class SessionAdapter implements javax.ejb.SessionBean { public void setSessionContext(javax.ejb.SessionContext c) {}"
			+ " public void ejbRemove() {} public void ejbActivate() {} public void ejbPassivate() {} }"},
	};

	@BeforeAll
	static void compileBeans() throws Exception {
		// A null bean source keeps every row of SOURCES as it is.
		classes = compile("classes", null);
		// a Clock bean without now(): its generated remote object does not compile
		badClasses = compile("bad", "public class ClockBean extends SessionAdapter { public void ejbCreate() {} }");
		ejbJar = new File(dir, "ejb-jar.xml");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<ejb-jar><enterprise-beans>");
		// Each bean gets a session element naming its home, remote and bean classes in shop, all
		// stateful.
		for (String b : new String[] {"Orders", "Clock"})
			xml.append("<session><ejb-name>" + b + "</ejb-name><home>shop." + b + "Home</home><remote>shop." + b + "</remote>"
					+ "<ejb-class>shop." + b + "Bean</ejb-class><session-type>Stateful</session-type></session>");
		Files.writeString(ejbJar.toPath(), xml.append("</enterprise-beans></ejb-jar>\n"));
	}

	static File compile(String name, String clockBean) throws Exception {
		// Sources go into a folder ending in shop to match their package.
		File src = new File(dir, name + "-src/shop"), out = new File(dir, name);
		src.mkdirs();
		out.mkdirs();
		for (String[] s : SOURCES) {
			// Only ClockBean's text is replaced, and only when a replacement is given.
			String text = s[0].equals("ClockBean") && clockBean != null ? clockBean : s[1];
			Files.writeString(new File(src, s[0] + ".java").toPath(), "package shop;\n" + text);
		}
		// The test's own class path supplies javax.ejb; -proc:none stops annotation processing.
		String[] args = {"-proc:none", "-d", out.getPath(), "-cp", System.getProperty("java.class.path")};
		File[] files = src.listFiles();
		// Five option entries followed by one entry per source file.
		String[] all = new String[5 + files.length];
		System.arraycopy(args, 0, all, 0, 5);
		for (int i = 0; i < files.length; i++)
			all[5 + i] = files[i].getPath();
		// Nulls use the standard streams; 0 means every source compiled.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, all));
		return out;
	}

	static String generate(String... args) throws Exception {
		return StdCapture.run(true, () -> Generator.main(args));
	}

	/** runs a class of the test class path in a child JVM with extra class path entries; returns its output */
	static String child(File cwd, String extraPath, String... args) throws Exception {
		// The child sees the test's class path followed by the extra entries.
		return ChildJvm.run(cwd, System.getProperty("java.class.path") + File.pathSeparator + extraPath, "", 120, args).out();
	}

	@Test
	void jrmpStubsAnswerOverRmi() throws Exception {
		File out = new File(dir, "jrmp");
		// -keep leaves the generated Java sources beside the compiled stubs and implementations.
		assertEquals("", generate("-type", "jrmp", "-keep", "-d", out.getPath(), "-classpath", classes.getPath(), ejbJar.getPath()));
		for (String f : new String[] {"OrdersHomeImpl.java", "OrdersImpl.java", "OrdersHomeImpl_Stub.java", "ClockImpl_Stub.class", "ClockHomeImpl.class"})
			assertTrue(new File(out, "shop/" + f).exists(), f);
		String answer = child(dir, out + File.pathSeparator + classes, GeneratorTest.class.getName());
		// OrdersBean builds who + " ordered " + n + " " + item, so create("ann") then order("pen",
		// 2) gives "ann ordered 2 pen" and total gives 2.
		assertTrue(answer.contains("shop.OrdersHomeImpl_Stub shop.OrdersImpl_Stub ann ordered 2 pen, total 2"), answer);
	}

	/** child JVM of jrmpStubsAnswerOverRmi: the generated home on a loopback port, called through its stubs */
	public static void main(String[] args) throws Exception {
		// Stubs made in this JVM then point at the loopback address.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		// Server sockets for exported objects bind to the loopback address only, with a backlog of
		// 50.
		RMISocketFactory.setSocketFactory(new RMISocketFactory() {
			public Socket createSocket(String host, int port) throws IOException { return new Socket(host, port); }
			public ServerSocket createServerSocket(int port) throws IOException { return new ServerSocket(port, 50, InetAddress.getLoopbackAddress()); }
		});
		// toStub succeeds only for an exported object; the calls below then go through the stubs
		// over RMI.
		Object home = RemoteObject.toStub((Remote) Class.forName("shop.OrdersHomeImpl").getConstructor().newInstance());
		Object orders = call(home, "create", "ann");
		System.out.println(home.getClass().getName() + " " + orders.getClass().getName() + " " + call(orders, "order", "pen", 2)
				+ ", total " + call(orders, "total"));
		call(orders, "remove");
		// Exported objects keep RMI threads running, so the JVM is ended explicitly.
		System.exit(0);
	}

	/**
	 * Takes the first public method with that name and argument count, with no type check, and
	 * invoke unboxes arguments such as 2 to int.
	 */
	static Object call(Object target, String name, Object... args) throws Exception {
		for (Method m : target.getClass().getMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length)
				return m.invoke(target, args);
		throw new NoSuchMethodException(name);
	}

	@Test
	void iiopMakesStubsAndTies() throws Exception {
		File out = new File(dir, "iiop");
		// Without -keep no Java sources are left, only compiled stubs and ties.
		assertEquals("", generate("-type", "iiop", "-d", out.getPath(), "-classpath", classes.getPath(), ejbJar.getPath()));
		for (String f : new String[] {"_OrdersHome_Stub.class", "_Orders_Stub.class", "_OrdersHomeImpl_Tie.class", "_ClockImpl_Tie.class"})
			assertTrue(new File(out, "shop/" + f).exists(), f);
		assertFalse(new File(out, "shop/OrdersHomeImpl.java").exists());
	}

	@Test
	void localForOneBeanRunsInProcess() throws Exception {
		File out = new File(dir, "local");
		// -l Clock limits generation to that bean, so no Orders classes appear.
		assertEquals("", generate("-type", "local", "-l", "Clock", "-d", out.getPath(), "-classpath", classes.getPath(), ejbJar.getPath()));
		assertFalse(new File(out, "shop/OrdersHomeImpl.class").exists());
		try (URLClassLoader cl = new URLClassLoader(new URL[] {out.toURI().toURL(), classes.toURI().toURL()}, getClass().getClassLoader())) {
			Object home = cl.loadClass("shop.ClockHomeImpl").getConstructor().newInstance();
			// create returns the local object and now gives the bean's 42, boxed as a Long.
			assertEquals(42L, call(call(home, "create"), "now"));
		}
	}

	@Test
	void beanThatDoesNotCompileReportsErrors() throws Exception {
		// Only ClockImpl.java fails, reported under its own header with tab-indented Error lines;
		// OrdersImpl compiles and is not named.
		String err = generate("-type", "local", "-d", new File(dir, "bad-local").getPath(), "-classpath", badClasses.getPath(), ejbJar.getPath());
		assertTrue(err.matches("(?s).*ClockImpl\\.java error's:\n.*\tError: .*cannot find symbol.*now\\(\\).*"), err);
		assertFalse(err.contains("OrdersImpl"), err);
		// for jrmp the map holds rmic's results: its own message, not the last javac run's
		err = generate("-type", "jrmp", "-l", "Clock", "-d", new File(dir, "bad-jrmp").getPath(), "-classpath", badClasses.getPath(), ejbJar.getPath());
		assertTrue(err.contains("shop.ClockImpl error's:\n\tError: Class shop.ClockImpl not found."), err);
		assertFalse(err.contains("cannot find symbol"), err);
	}

	@Test
	void acpStubsAndClientJar() throws Exception {
		File out = new File(dir, "acp"), jar = new File(dir, "client.jar");
		out.mkdirs(); // on the class path from the start, for -client reads the classes from there
		// Generator runs in a child JVM in dir, with the output folder and compiled beans on its
		// class path.
		String log = child(dir, out + File.pathSeparator + classes, Generator.class.getName(), "-type", "acp", "-d", out.getPath(),
				"-classpath", classes.getPath(), "-client", jar.getPath(), ejbJar.getPath());
		// the server's transaction classes are not rebuilt: reported, and the jar is made of the others
		assertTrue(log.contains("java.io.IOException: cannot find class zenvizo/transaction/AcpTxProxy.class"), log);
		// The jar must still hold the stubs, bean interfaces and client classes.
		List entries = JarUtility.ListJar(jar.getPath());
		for (String e : new String[] {"shop/OrdersHomeAcpStub.class", "shop/ClockAcpStub.class", "shop/Orders.class", "shop/ClockHome.class",
				"zenvizo/client/AcpEJBHome.class", "zenvizo/client/AcpMethod.class", "zenvizo/transaction/TxContext.class"})
			assertTrue(entries.contains(e), e + " in " + entries);
		// No folder starting with mytmp- may be left in the child's working folder.
		assertEquals(0, dir.list((d, n) -> n.startsWith("mytmp-")).length);

		// the stubs send each call to an ACP endpoint: a loopback peer that answers three calls
		List<String> calls = new ArrayList<>();
		// Loopback server on a system-chosen port, backlog 5; the 30 second accept timeout keeps
		// the peer from waiting forever.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
				URLClassLoader cl = new URLClassLoader(new URL[] {out.toURI().toURL(), classes.toURI().toURL()}, getClass().getClassLoader())) {
			server.setSoTimeout(30000);
			Thread peer = new Thread(() -> {
				// Three connections in order, answered null, "ok" and 7: each reads one AcpMethod
				// and writes back an array whose first element is the answer.
				for (Object answer : new Object[] {null, "ok", 7}) {
					try (Socket s = server.accept()) {
						AcpMethod m = (AcpMethod) new ObjectInputStream(s.getInputStream()).readObject();
						calls.add(m.getMethodName() + " " + m.getObjectId() + " " + Arrays.asList(m.getArgs()));
						new ObjectOutputStream(s.getOutputStream()).writeObject(new Object[] {answer, null});
					} catch (Exception e) {
						// A failure is recorded in calls, so the final comparison shows it.
						calls.add(e.toString());
					}
				}
			});
			peer.start();
			String url = "acp://127.0.0.1:" + server.getLocalPort() + "/shop/Orders";
			Object home = cl.loadClass("shop.OrdersHomeAcpStub").getConstructor(String.class).newInstance(url);
			assertNull(call(home, "create", "ann"));
			// The remote stub is built from a handle whose object id o1 should reach the peer with
			// each call.
			Object orders = cl.loadClass("shop.OrdersAcpStub").getConstructor(AcpHandle.class).newInstance(new AcpHandle(url, "o1", "shop.Orders"));
			assertEquals("ok", call(orders, "order", "pen", 2));
			assertEquals(7, call(orders, "total"));
			// Waiting for the peer before reading calls, which it fills on its own thread.
			peer.join(30000);
		}
		// create carries no object id; the order and total calls carry o1 and their arguments.
		assertEquals(Arrays.asList("create null [ann]", "order o1 [pen, 2]", "total o1 []"), calls);
	}

	@Test
	void clientJarReadsThroughTheLoaderSet() throws Exception {
		// in process: the generated stubs are on no class path but the loader given to the Generator
		File out = new File(dir, "acp-loader"), jar = new File(dir, "client-loader.jar");
		out.mkdirs();
		Generator g = new Generator("acp");
		g.setDestinationPath(out.getPath());
		g.setClassPath(classes.getPath());
		g.setClientName(jar.getPath());
		DeployDescriptor.setXCatalog(null);
		// The descriptor is parsed into an EjbJar and handed over directly instead of a path.
		g.setEjbJar((EjbJar) new XMLJava().convert(Files.readAllBytes(ejbJar.toPath()), new EjbJar()));
		try (URLClassLoader cl = new URLClassLoader(new URL[] {out.toURI().toURL(), classes.toURI().toURL()}, getClass().getClassLoader())) {
			// The loader covers the output folder, so the client jar can read stubs generated
			// during process.
			g.setClassLoader(cl);
			StdCapture.run(true, g::process);
		}
		List entries = JarUtility.ListJar(jar.getPath());
		for (String e : new String[] {"shop/OrdersHomeAcpStub.class", "shop/ClockAcpStub.class", "shop/Orders.class", "zenvizo/client/AcpMethod.class"})
			assertTrue(entries.contains(e), e + " in " + entries);
	}
}
