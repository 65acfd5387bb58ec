/*
 * Tests WebsvcsSrv, which publishes session beans as Axis web services, and WebsvcsCliGen, which
 * builds client jars from a WSDL. Both run against an Axis host on port 8080, whose webapp lives
 * under a temporary zenvizo.base. Tests share that base and the running host, and @Order fixes the
 * sequence they rely on. Shop, published in order 1, feeds order 2 and is undeployed in order 4;
 * Echo, deployed in order 3, is used by order 5; the duo application from order 6 is undeployed
 * and published again in order 7. Tools mostly run in child JVMs with -Dzenvizo.base. In-process
 * calls set DeployDescriptor.zenvizoBase and restore it, and conf/websvcs.undeploy, the registry
 * of published services, is read by several tests.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

import javax.tools.ToolProvider;
import javax.xml.rpc.holders.ByteArrayHolder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.axis.AxisHost;
import zenvizo.standin.StandInServer;
import zenvizo.connector.DelegateCon;
import zenvizo.connector.cci.XmlElement;
import zenvizo.connector.cci.XmlMappedRecord;
import zenvizo.convert.XMLExtractor;
import zenvizo.convert.XMLFormatter;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.Handler;
import zenvizo.server.deploy.ServiceRef;
import zenvizo.server.deploy.Session;
import zenvizo.server.deploy.runtime.RtEjbJar;
import zenvizo.server.deploy.runtime.ServiceResource;
import zenvizo.server.deploy.runtime.ZenvizoEa;
import zenvizo.util.FileUtility;

/**
 * WebsvcsSrv and WebsvcsCliGen against the Axis stand-in on 8080 (the port WebsvcsSrv.main names),
 * with a zenvizo.base made for the run.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebsvcsTest {
	/**
	 * Services are reached as AXIS + name, and their WSDL as AXIS + name + "?wsdl".
	 */
	static final String AXIS="http://localhost:8080/axis/services/";
	static Path base;
	static AxisHost host;

	@BeforeAll
	static void start() throws Exception {
		// The real path is used so base has no symlinked parts.
		base=Files.createTempDirectory("websvcs").toRealPath();
		Files.createDirectories(base.resolve("conf"));
		// The Axis webapp is placed in base/axis, where the publish test later looks for
		// WEB-INF/lib jars.
		host=AxisHost.start(8080,base.resolve("axis").toString(),"admin","admin");
	}

	@AfterAll
	static void stop() throws Exception {
		if (host!=null)
			host.stop();
		// Removes the whole base, the deployed webapp included.
		FileUtility.RemoveDirectory(base.toFile());
	}

	/** Runs java with this class path (after cpFirst, when given) in dir; returns its output */
	static String java(Path dir, String cpFirst, String... args) throws Exception {
		// The child gets empty standard input; with cpFirst, its class path is cpFirst followed by
		// this JVM's class path.
		ChildJvm.Ended child=ChildJvm.run(dir.toFile(),cpFirst==null ? null : cpFirst+File.pathSeparator+System.getProperty("java.class.path"),"",120,args);
		// A non-zero exit fails the test, with the child's output as the message.
		assertEquals(0,child.exit(),child.out());
		return child.out();
	}

	static String get(String url) throws Exception {
		HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection();
		// Status codes of 400 and above are read from the error stream, so a 404 yields text
		// instead of an exception. The result is "code body", for example "200 <wsdl...", which is
		// why callers check startsWith("200 ") or drop four characters.
		InputStream in=c.getResponseCode()<400 ? c.getInputStream() : c.getErrorStream();
		return c.getResponseCode()+" "+new String(in.readAllBytes());
	}

	static String registry() throws Exception {
		// Each registry line has tab-separated fields: the descriptor path, a time, the bean name
		// and the service location.
		return Files.readString(base.resolve("conf/websvcs.undeploy"));
	}

	static void write(Path f, String s) throws Exception {
		Files.createDirectories(f.getParent());
		Files.writeString(f,s);
	}

	/** Writes application app: a bean jar "orders" with a session bean of package pkg for each name, its service-location at+name */
	static Path application(String app, String pkg, String at, String... names) throws Exception {
		// The bean jar is a folder, apps/<app>/orders, into which the interfaces are compiled.
		Path jar=base.resolve("apps/"+app+"/orders");
		String dir="src/"+pkg.replace('.','/')+"/", beans="", rtEjbs="";
		for (String b : names) {
			write(jar.resolve(dir+b+".java"),"package "+pkg+"; public interface "+b+" extends javax.ejb.EJBObject {"
				+" String price(String item, int count) throws java.rmi.RemoteException; }");
			write(jar.resolve(dir+b+"Home.java"),"package "+pkg+"; public interface "+b+"Home extends javax.ejb.EJBHome {"
				+" "+b+" create() throws javax.ejb.CreateException, java.rmi.RemoteException; }");
			// Only the remote and home interfaces are compiled, into the jar folder with -d.
			assertEquals(0,ToolProvider.getSystemJavaCompiler().run(null,null,null,"-d",jar.toString(),
				jar.resolve(dir+b+".java").toString(),jar.resolve(dir+b+"Home.java").toString()));
			beans+="<session><ejb-name>"+b+"</ejb-name><home>"+pkg+"."+b+"Home</home><remote>"+pkg+"."+b+"</remote>"
				+"<ejb-class>"+pkg+"."+b+"Bean</ejb-class><session-type>Stateless</session-type></session>";
			// The service location is at + name, for example AXIS + "Shop", or "x/Duo" + "Shop" =
			// "x/DuoShop".
			rtEjbs+="<rt-ejb><ejb-name>"+b+"</ejb-name><jndi-name>ejb/"+app+"/"+b+"</jndi-name>"
				+"<service-location>"+at+b+"</service-location></rt-ejb>";
		}
		write(jar.resolve("META-INF/ejb-jar.xml"),"<ejb-jar><enterprise-beans>"+beans+"</enterprise-beans></ejb-jar>");
		write(base.resolve("apps/"+app+"/META-INF/zenvizo-ea.xml"),"<zenvizo-ea><enterprise-application><application-name>"+app
			+"</application-name><rt-ejb-jar><name>apps/"+app+"/orders</name>"+rtEjbs+"</rt-ejb-jar></enterprise-application></zenvizo-ea>");
		return jar;
	}

	@Test
	@Order(1)
	void publishesSessionBeans() throws Exception {
		// Two beans, Shop and Cart, in package demo.shop, each located under AXIS.
		Path jar=application("shop","demo.shop",AXIS,"Shop","Cart");
		// Runs with base as the working folder, so apps/shop resolves against it.
		java(base,null,"-Dzenvizo.base="+base,"zenvizo.tools.WebsvcsSrv","apps/shop");
		// the Axis jar of the bean jar holds both services' classes
		for (String b : new String[] { "Shop", "Cart" }) {
			String wsdl=get(AXIS+b+"?wsdl");
			assertTrue(wsdl.startsWith("200 ") && wsdl.contains("portType name=\""+b+"WebService\""),wsdl);
		}
		String reg=registry();
		// The registry starts with Shop's entry and ends with Cart's, which carries its full URL.
		assertTrue(reg.startsWith("apps/shop/orders/META-INF/wsdl/un-Shop.wsdd\t"),reg);
		assertTrue(reg.trim().endsWith("\tCart\thttp://localhost:8080/axis/services/Cart"),reg);
		// The Axis jar is named from the application and the bean jar: zenvizo-shop-orders.jar.
		try (JarFile j=new JarFile(base.resolve("axis/WEB-INF/lib/zenvizo-shop-orders.jar").toFile())) {
			assertNotNull(j.getEntry("demo/shop/ShopWebService.class"));
			assertNotNull(j.getEntry("demo/shop/CartWebService.class"));
			assertNotNull(j.getEntry("demo/shop/ShopHome.class"));
		}

		assertTrue(Files.readString(jar.resolve("META-INF/webservices.xml")).contains("demo.shop.Shop"));
		// nothing changed since (the descriptors were saved before the time was recorded): nothing redeployed
		java(base,null,"-Dzenvizo.base="+base,"zenvizo.tools.WebsvcsSrv","apps/shop");
		assertEquals(reg,registry());
	}

	/** WebsvcsCliGen.generate (what its main calls) with handlers, for a child JVM: wsdl outDir [name] */
	public static void main(String[] a) throws Exception {
		ServiceResource sr=new ServiceResource();
		sr.setWsdlUrl(a[0]);
		// Without a third argument no name is set, and the client is named from the WSDL address.
		if (a.length>2)
			sr.setName(a[2]);
		sr.setServiceRef(new ServiceRef());
		String[][] hs={{"demo.AllPorts",null},{"demo.ShopPort","Shop"},{"demo.OtherPort","Other"}};
		Handler[] h=new Handler[hs.length];
		for (int i=0; i<h.length; ++i) {
			h[i]=new Handler();
			h[i].setHandlerClass(hs[i][0]);
			h[i].setPortName(hs[i][1]);
		}
		sr.getServiceRef().setHandler(h);
		new WebsvcsCliGen().generate(sr,a[1],true);
	}

	@Test
	@Order(2)
	void clientOfPublishedBeanWithHandlers() throws Exception {
		Path dir=Files.createDirectories(base.resolve("cli"));
		// Uses the Shop service that order 1 published.
		java(dir,null,"zenvizo.tools.WebsvcsTest",AXIS+"Shop?wsdl",dir.toString(),"Shop");
		try (JarFile j=new JarFile(dir.resolve("Shop.jar").toFile())) {
			// The client package, shopCli, is derived from the name Shop.
			assertNotNull(j.getEntry("shopCli/ShopSoapBindingStub.class"));
			assertNotNull(j.getEntry("shopCli/Main.class"));
			assertNotNull(j.getEntry("client-config.wsdd"));
			String dpl=new String(j.getInputStream(j.getEntry("shopCli/deploy.wsdd")).readAllBytes());
			// one request and one response flow, each with the handlers of every port and of port Shop
			assertEquals(1,dpl.split("<requestFlow>").length-1,dpl);
			assertEquals(1,dpl.split("<responseFlow>").length-1,dpl);
			assertEquals(2,dpl.split("\"demo.AllPorts\"").length-1,dpl);
			assertEquals(2,dpl.split("\"demo.ShopPort\"").length-1,dpl);
			assertFalse(dpl.contains("demo.OtherPort"),dpl);
		}
	}

	@Test
	@Order(3)
	void clientOfWsdlFileCallsPlainService() throws Exception {
		Path dir=Files.createDirectories(base.resolve("cli2"));
		write(dir.resolve("echo.wsdd"),"<deployment xmlns=\"http://xml.apache.org/axis/wsdd/\" xmlns:java=\"http://xml.apache.org/axis/wsdd/providers/java\">"
			+"<service name=\"Echo\" provider=\"java:RPC\"><parameter name=\"className\" value=\"zenvizo.tools.EchoService\"/>"
			+"<parameter name=\"allowedMethods\" value=\"*\"/></service></deployment>");
		// Axis's AdminClient deploys EchoService into the running Axis through its AdminService.
		java(dir,null,"org.apache.axis.client.AdminClient","-l"+AXIS+"AdminService","echo.wsdd");
		String wsdl=get(AXIS+"Echo?wsdl");
		// substring(4) drops the "200 " that get() puts in front of the body.
		write(dir.resolve("Echo.wsdl"),wsdl.substring(4));

		java(dir,null,"zenvizo.tools.WebsvcsCliGen",dir.resolve("Echo.wsdl").toString(),dir.toString(),"Echo");
		String jar=dir.resolve("Echo.jar").toString();
		try (JarFile j=new JarFile(jar)) {
			assertNotNull(j.getEntry("echoCli/EchoSoapBindingStub.class"));
			assertNotNull(j.getEntry("client-config.wsdd"));
		}
		// The generated Main takes -m as the method and -a1 as its first argument; the client jar
		// comes first on the class path.
		assertTrue(java(dir,jar,"echoCli.Main","-m","hello","-a1","World").contains("Return = Hello World"));
		// an array argument, given as one comma-separated value
		assertTrue(java(dir,jar,"echoCli.Main","-m","sum","-a1","1,2,3").contains("Return = 6"));
		// without a name, the WSDL address's last part without its query names the client
		Path dir3=Files.createDirectories(base.resolve("cli3"));
		// Echo?wsdl gives the name Echo, so the jar is Echo.jar.
		java(dir3,null,"zenvizo.tools.WebsvcsTest",AXIS+"Echo?wsdl",dir3.toString());
		assertTrue(Files.exists(dir3.resolve("Echo.jar")));
	}

	@Test
	@Order(5)
	void deployToolGeneratesClientOnTheServer() throws Exception {
		// Three ports replace the first three of StandInBase.PORTS (rmi, http, acp); the fail-over
		// port keeps its stub value.
		int[] ports=StandInBase.freePorts(3);
		StandInServer server=StandInServer.start(StandInBase.copy(base.resolve("server").toFile(),ports));
		try {
			String rmi="rmi://127.0.0.1:"+ports[0];
			// The server generates a client for Echo, deployed in order 3, from its WSDL URL.
			DeployToolTest.run("","-U",rmi,"-u","admin","-p","admin","-o","generate-client","-t","W","-n","Echo","-path",AXIS+"Echo?wsdl");
			String got=base.resolve("Echo-got.jar").toString();
			// get downloads the generated client jar to Echo-got.jar.
			DeployToolTest.run("","-U",rmi,"-u","admin","-p","admin","-o","get","-t","W","-n","Echo","-a",got);
			try (JarFile j=new JarFile(got)) {
				assertNotNull(j.getEntry("echoCli/EchoSoapBindingStub.class"));
			}
		} finally {
			server.stop();
		}
	}

	@Test
	@Order(6)
	void beanNamedLikeAnEarlierOneInAnotherPackageGetsItsOwnService() throws Exception {
		// The bean is named Shop like the one in demo.shop, but its location x/DuoShop gives the
		// service DuoShop; the urn:demo.duo namespace shows it is the new bean.
		application("duo","demo.duo","x/Duo","Shop");
		java(base,null,"-Dzenvizo.base="+base,"zenvizo.tools.WebsvcsSrv","apps/duo");
		String wsdl=get(AXIS+"DuoShop?wsdl");
		assertTrue(wsdl.startsWith("200 ") && wsdl.contains("urn:demo.duo"),wsdl);
	}

	@Test
	@Order(7)
	void undeployedApplicationIsDeployedAgain() throws Exception {
		String old=DeployDescriptor.zenvizoBase;
		DeployDescriptor.zenvizoBase=base.toString();
		try {
			ZenvizoEa ea=(ZenvizoEa)DeployDescriptor.load(null,"apps/duo","zenvizo-ea.xml");
			WebsvcsSrv srv=new WebsvcsSrv();
			srv.setAxisAdminUrl(AXIS+"AdminService");
			// Removes every service of the duo application; the rerun below must then publish
			// DuoShop again, although the descriptors are the same as in order 6.
			srv.undeployAll(ea.getEnterpriseApplication()[0]);
		} finally {
			DeployDescriptor.zenvizoBase=old;
		}
		assertFalse(get(AXIS+"DuoShop?wsdl").contains("urn:demo.duo"));
		java(base,null,"-Dzenvizo.base="+base,"zenvizo.tools.WebsvcsSrv","apps/duo");
		assertTrue(get(AXIS+"DuoShop?wsdl").contains("urn:demo.duo"));
	}

	@Test
	@Order(4)
	void undeploysBeanThatLostItsServiceLocation() throws Exception {
		String old=DeployDescriptor.zenvizoBase;
		DeployDescriptor.zenvizoBase=base.toString();
		try {
			ZenvizoEa ea=(ZenvizoEa)DeployDescriptor.load(null,"apps/shop","zenvizo-ea.xml");
			RtEjbJar jar=ea.getEnterpriseApplication()[0].getRtEjbJar()[0];
			// The service location is cleared only in the loaded descriptor; undeployMissing then
			// drops Shop's service and its registry line.
			jar.getRtEjb()[0].setServiceLocation(null);
			WebsvcsSrv srv=new WebsvcsSrv();
			srv.setAxisAdminUrl(AXIS+"AdminService");
			srv.undeployMissing(jar);
		} finally {
			DeployDescriptor.zenvizoBase=old;
		}
		assertFalse(get(AXIS+"Shop?wsdl").contains("ShopWebService"));
		assertFalse(registry().contains("un-Shop.wsdd"),registry());
	}

	@Test
	void redeploysOnlyWhatChangedAfterTheNewestServiceOfAJar() throws Exception {
		Path jar=Files.createDirectories(base.resolve("apps/two/beans"));
		// The jar folder's modification time is set to 2000 ms, which the registry times below are
		// compared with.
		Files.setLastModifiedTime(jar,java.nio.file.attribute.FileTime.fromMillis(2000));
		Path reg=base.resolve("conf/websvcs.undeploy");
		// The registry is saved and written back in finally, so this test does not change what
		// other tests read.
		String saved=Files.exists(reg) ? registry() : null;
		String old=DeployDescriptor.zenvizoBase;
		DeployDescriptor.zenvizoBase=base.toString();
		try {
			ZenvizoEa ea=(ZenvizoEa)FileUtility.FromXml("<zenvizo-ea><enterprise-application><rt-ejb-jar><name>apps/two/beans</name>"
				+"<rt-ejb><ejb-name>A</ejb-name><service-location>x/A</service-location></rt-ejb></rt-ejb-jar></enterprise-application></zenvizo-ea>",new ZenvizoEa());
			RtEjbJar rt=ea.getEnterpriseApplication()[0].getRtEjbJar()[0];
			// The jar's newest service, B at 3000, is later than the folder's 2000, so nothing
			// needs deploying, even though A's 1000 is earlier.
			Files.writeString(reg,"apps/two/beans/META-INF/wsdl/un-A.wsdd\t1000\tA\tx/A\napps/two/beans/META-INF/wsdl/un-B.wsdd\t3000\tB\tx/B\n");
			assertFalse(new WebsvcsSrv().needsDeployment(rt));
			// Now the newest service, A at 1000, is earlier than 2000, so the jar counts as
			// changed.
			Files.writeString(reg,"apps/two/beans/META-INF/wsdl/un-A.wsdd\t1000\tA\tx/A\n");
			assertTrue(new WebsvcsSrv().needsDeployment(rt));
		} finally {
			DeployDescriptor.zenvizoBase=old;
			if (saved!=null)
				Files.writeString(reg,saved);
		}
	}

	@Test
	void handlerProxyIsInTheServiceEndpointsPackage() {
		Session s=new Session();
		s.setRemote("a.b.Shop");
		s.setServiceEndpoint("c.d.ShopEndpoint");
		Handler h=new Handler();
		h.setHandlerClass("x.y.Log");
		// The proxy takes the service endpoint's package, c.d, plus the handler's simple name,
		// Log, plus WebService; the remote interface's package a.b is not used.
		assertEquals("c.d.LogWebService",new WebsvcsSrv().getHandlerProxyClass(s,h));
	}

	@Test
	void holderBeanOfArraysCompiles() throws Exception {
		Path dir=base.resolve("holder");
		Files.createDirectories(dir.resolve("p"));
		// Writes the holder bean source for p.GetBean under dir and returns its path, which is
		// then compiled against the test class path.
		String src=new WebsvcsCliGen().generateHolder("p.GetBean",dir.toString()+File.separator,
			new ArrayList(List.of(String[].class,ByteArrayHolder.class)),"java.lang.String a, javax.xml.rpc.holders.ByteArrayHolder data");
		assertEquals(0,ToolProvider.getSystemJavaCompiler().run(null,null,null,"-cp",System.getProperty("java.class.path"),src));
	}

	@Test
	void xmlRecordKeepsNamesAttributesAndNamespaces() throws Exception {
		// The record is read, the parameters are cut to the first one with a new value, and an
		// empty requestFlow with an attribute is added before formatting.
		String xml="<deployment xmlns=\"urn:w\" xmlns:java=\"urn:j\"><service name=\"S\" provider=\"java:RPC\">"
			+"<parameter name=\"className\" value=\"a.B\"/><parameter name=\"scope\" value=\"x\"/><namespace>urn:n</namespace></service></deployment>";
		XmlMappedRecord rec=DelegateCon.createXMLMappedRecord();
		new XMLExtractor().extract(xml.getBytes(),rec,null);
		XmlMappedRecord s=(XmlMappedRecord)((XmlElement[])rec.get("service"))[0];
		assertEquals("S",s.getAttribute("name"));
		XmlElement[] p=(XmlElement[])s.get("parameter");
		p[0].setAttribute("value","a.BWebService");
		s.put("parameter",new XmlElement[]{p[0]});
		s.add("requestFlow",null).setAttribute("x","1");
		String out=(String)new XMLFormatter().format(rec,null,null);
		assertTrue(out.contains("<deployment xmlns=\"urn:w\" xmlns:java=\"urn:j\">"),out);
		assertTrue(out.contains("<parameter name=\"className\" value=\"a.BWebService\"/>"),out);
		assertFalse(out.contains("scope"),out);
		assertTrue(out.contains("<namespace>urn:n</namespace>") && out.contains("<requestFlow x=\"1\"/>"),out);
		// Reading the output again and formatting it must give the same text.
		XmlMappedRecord again=DelegateCon.createXMLMappedRecord();
		new XMLExtractor().extract(out.getBytes(),again,null);
		assertEquals(out,new XMLFormatter().format(again,null,null));
	}
}
