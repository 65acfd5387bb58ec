/*
 * Tests deployment descriptors: loading ejb-jar.xml, webservices.xml and zenvizo-ea.xml from a
 * temporary tree, saving changes and reading them back, and ConfigProperty.configure picking
 * setters by declared type. DeployDescriptor.zenvizoBase is static, so it is set to the temporary
 * folder before any load.
 */
package zenvizo.server.deploy;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.util.FileUtility;

class DeployDescriptorTest {

	static final String EJB_JAR = "<?xml version=\"1.0\"?>\n"
			+ "<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN\""
			+ " \"http://127.0.0.1:9/dtd/ejb-jar_2_0.dtd\">\n<ejb-jar><display-name>shop</display-name>"
			+ "<enterprise-beans><session id=\"s1\"><ejb-name>Orders</ejb-name><home>shop.OrdersHome</home>"
			+ "<remote>shop.Orders</remote><ejb-class>shop.OrdersBean</ejb-class><session-type>Stateless</session-type>"
			+ "</session><entity><ejb-name>Item</ejb-name><persistence-type>Bean</persistence-type></entity>"
			+ "</enterprise-beans><assembly-descriptor/></ejb-jar>";

	static final String WEBSERVICES = "<webservices xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"1.1\">"
			+ "<webservice-description><webservice-description-name>Orders</webservice-description-name>"
			+ "<wsdl-file>META-INF/wsdl/Orders.wsdl</wsdl-file><port-component><port-component-name>Orders</port-component-name>"
			+ "<service-endpoint-interface>shop.Orders</service-endpoint-interface>"
			+ "<service-impl-bean><ejb-link>Orders</ejb-link></service-impl-bean><handler><handler-name>log</handler-name>"
			+ "<handler-class>shop.LogHandler</handler-class><init-param><param-name>level</param-name>"
			+ "<param-value>3</param-value></init-param></handler></port-component></webservice-description></webservices>";

	@Test
	void loadAndSaveDescriptors(@TempDir Path base) throws Exception {
		// Relative paths given to load and saveInMetaInf resolve against this base, as the loads
		// of "apps/shop/orders" show.
		DeployDescriptor.zenvizoBase = base.toString();
		DeployDescriptor.setXCatalog(null);
		// A module's descriptors are read from its META-INF folder; WriteFile creates the missing
		// folders.
		File meta = base.resolve("apps/shop/orders/META-INF").toFile();
		FileUtility.WriteFile(new File(meta, "ejb-jar.xml"), EJB_JAR);
		FileUtility.WriteFile(new File(meta, "webservices.xml"), WEBSERVICES);
		FileUtility.WriteFile(new File(base.toFile(), "apps/shop/META-INF/zenvizo-ea.xml"),
				"<enterprise-application><application-name>shop</application-name><rt-ejb-jar><name>apps/shop/orders</name>"
						+ "<rt-ejb><ejb-name>Orders</ejb-name><jndi-name>shop/Orders</jndi-name>"
						+ "<service-location>http://h/axis/services/Orders</service-location></rt-ejb></rt-ejb-jar>"
						+ "</enterprise-application>");

		// The file name decides the descriptor type that comes back, cast here to EjbJar, later to
		// Webservices or EnterpriseApplication.
		EjbJar ejb = (EjbJar) DeployDescriptor.load(null, "apps/shop/orders", "ejb-jar.xml");
		Session s = (Session) ejb.getEjb("Orders");
		assertEquals("shop.Orders", s.getRemote());
		assertEquals("shop.OrdersBean", s.getEjbClass());
		// Item is an entity bean, so getEjb finds it but not as a Session; an unknown name gives
		// null.
		assertFalse(ejb.getEjb("Item") instanceof Session);
		assertNull(ejb.getEjb("None"));

		Webservices web = (Webservices) DeployDescriptor.load(null, "apps/shop/orders", "webservices.xml");
		PortComponent pc = web.getWebserviceDescription()[0].getPortComponent()[0];
		assertEquals("shop.Orders", pc.getServiceEndpointInterface());
		// getServiceImplBean gives the ejb-link text, "Orders".
		assertEquals("Orders", pc.getServiceImplBean());
		assertEquals("3", pc.getHandler()[0].getInitParam()[0].getParamValue());
		// apps/shop has no webservices.xml in its META-INF, so load throws.
		assertThrows(Exception.class, () -> DeployDescriptor.load(null, "apps/shop", "webservices.xml"));

		EnterpriseApplication ea = (EnterpriseApplication) DeployDescriptor.load(null, "apps/shop", "zenvizo-ea.xml");
		// The application keeps the relative path it was loaded from.
		assertEquals("apps/shop", ea.getPath());
		RtEjb rt = (RtEjb) ea.getRtEjbJar()[0].getRtServerObject("Orders");
		assertEquals("shop/Orders", rt.getJndiName());
		// Item has no rt-ejb entry, so the lookup gives null.
		assertNull(ea.getRtEjbJar()[0].getRtServerObject("Item"));

		// Both descriptors change before saving, so the reloads can show that the changes were
		// written.
		s.setServiceEndpoint("shop.Orders");
		web.addWebserviceDescription(new WebserviceDescription());
		DeployDescriptor.saveInMetaInf("apps/shop/orders", "ejb-jar.xml", ejb);
		// The module path may be relative to the base or absolute; both forms write into the same
		// META-INF.
		DeployDescriptor.saveInMetaInf(base.resolve("apps/shop/orders").toString(), "webservices.xml", web);
		ejb = (EjbJar) DeployDescriptor.load(null, "apps/shop/orders", "ejb-jar.xml");
		assertEquals("shop.Orders", ((Session) ejb.getEjb("Orders")).getServiceEndpoint());
		web = (Webservices) DeployDescriptor.load(null, "apps/shop/orders", "webservices.xml");
		assertEquals(2, web.getWebserviceDescription().length);
		// The saved file keeps the original description with its handler first, and the added
		// empty one makes the count 2.
		assertEquals("log", web.getWebserviceDescription()[0].getPortComponent()[0].getHandler()[0].getHandlerName());

		// An application's lastModified is at least that of a descriptor below it, and 0 when its
		// folder does not exist.
		assertTrue(DeployDescriptor.lastModified("apps/shop") >= new File(meta, "ejb-jar.xml").lastModified());
		assertEquals(0, DeployDescriptor.lastModified("apps/none"));
	}

	/**
	 * Two setName overloads make configure choose by the property's declared type.
	 */
	public static class Target {
		int port;
		boolean secure;
		String name;
		public void setPort(int p) { port = p; }
		public void setSecure(boolean b) { secure = b; }
		public void setName(String n) { name = n; }
		public void setName(int n) { name = "#" + n; }
	}

	static ConfigProperty prop(String name, String value, String type) {
		ConfigProperty p = new ConfigProperty();
		p.setConfigPropertyName(name);
		p.setConfigPropertyValue(value);
		p.setConfigPropertyType(type);
		return p;
	}

	@Test
	void configureCallsTypedSetters() throws Exception {
		Target t = new Target();
		// setPort has only an int form, so the String-typed " 2121" is trimmed and converted to
		// 2121; the type "int" picks setName(int), giving "#7".
		ConfigProperty.configure(t, new ConfigProperty[] { prop("port", " 2121", "java.lang.String"),
				prop("secure", "true", "boolean"), prop("name", "7", "int") });
		assertEquals(2121, t.port);
		assertTrue(t.secure);
		assertEquals("#7", t.name);
		ConfigProperty.configure(t, new ConfigProperty[] { prop("name", "ftp", "java.lang.String") });
		assertEquals("ftp", t.name);
		// A property with no matching setter throws IllegalArgumentException.
		assertThrows(IllegalArgumentException.class,
				() -> ConfigProperty.configure(t, new ConfigProperty[] { prop("nope", "1", null) }));
	}
}
