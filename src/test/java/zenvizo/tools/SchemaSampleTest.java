/*
 * Runs JAXBXmlbeans, TestJAX, JAXBJaxme2 and Schema2Xml on the order.xsd and order.rnc resources,
 * which are copied into a fresh temporary folder for each test. Each sample is checked through
 * root, which parses it and requires an order root with at least one item. The static block sets
 * javac.home to the running JDK's bin folder before any test runs. Further tests cover reuse of an
 * up-to-date jar, a schema that stops compiling, an element named name, a schema fetched over HTTP
 * into a folder that does not yet exist, a run in a child JVM, and refusal of an unknown
 * extension.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpServer;

/** The four schema-to-sample tools on a small XSD (enumeration, array, date) and the same grammar as RNC. */
class SchemaSampleTest {

	static {
		System.setProperty("javac.home", System.getProperty("java.home") + File.separator + "bin");
	}

	@TempDir
	Path dir;

	Path schema(String name) throws Exception {
		Path p = dir.resolve(name);
		// getResourceAsStream reads from the test class path, and Files.copy refuses an existing
		// target, so each name can be copied only once per test.
		Files.copy(getClass().getResourceAsStream("/schema/" + name), p);
		return p;
	}

	static Element root(String file) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file)).getDocumentElement();
		assertEquals("order", root.getNodeName());
		assertTrue(root.getElementsByTagName("item").getLength() > 0);
		return root;
	}

	@Test
	void xmlbeansCompilesOnceAndFillsEnumeration() throws Exception {
		String xsd = schema("order.xsd").toString();
		// a dot in the target is no separator when the jar's age is checked
		String out = Files.createDirectory(dir.resolve("gen.out")).toString();
		String xml = JAXBXmlbeans.execute(new String[] { xsd, out });
		assertEquals(out + File.separator + "OrderDocument_sample.xml", xml);
		assertEquals("open", root(xml).getElementsByTagName("status").item(0).getTextContent());

		File jar = new File(out, "order.jar");
		// Stamping the jar a minute newer than the schema makes it up to date, so an unchanged
		// timestamp after the second run shows the jar was reused.
		jar.setLastModified(new File(xsd).lastModified() + 60000);
		long stamp = jar.lastModified();
		root(JAXBXmlbeans.execute(new String[] { xsd, out }));
		assertEquals(stamp, jar.lastModified(), "second run compiled again");

		// a schema that no longer compiles is refused, not sampled from the older jar
		Files.writeString(Path.of(xsd), Files.readString(Path.of(xsd)).replace("type=\"status\"", "type=\"nosuch\""));
		// The schema is now a minute newer than the jar and refers to a missing type, so the tool
		// must recompile and fail.
		new File(xsd).setLastModified(stamp + 60000);
		// The failure reaches the test wrapped in InvocationTargetException, and the cause carries
		// the message.
		Exception x = assertThrows(InvocationTargetException.class, () -> JAXBXmlbeans.execute(new String[] { xsd, out }));
		assertEquals("Schema " + xsd + " does not compile", x.getCause().getMessage());
	}

	@Test
	void xmlbeansRootNamedName() throws Exception {
		// the type system holder in the jar has a "name" of its own: it does not make the element a child
		Path xsd = Files.writeString(dir.resolve("person.xsd"), "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"name\">"
				+ "<xs:complexType><xs:sequence><xs:element name=\"first\" type=\"xs:string\"/></xs:sequence></xs:complexType></xs:element></xs:schema>");
		// The sample file is named after the root element: name gives NameDocument_sample.xml,
		// written into dir.
		assertEquals(dir + File.separator + "NameDocument_sample.xml", JAXBXmlbeans.execute(new String[] { xsd.toString(), dir.toString() }));
	}

	@Test
	void testJaxFromRncSkipsPrimitiveDocuments() throws Exception {
		// trang makes a global element of each RNC element, quantity (int) among them
		String out = Files.createDirectory(dir.resolve("out")).toString();
		// The third argument names the element to sample, order.
		String xml = TestJAX.execute(new String[] { schema("order.rnc").toString(), out, "order" });
		assertEquals(out + File.separator + "OrderDocument_sample.xml", xml);
		root(xml);
	}

	@Test
	void jaxmeMarshalsAndReadsConfigurationUnderDottedTarget() throws Exception {
		String out = Files.createDirectory(dir.resolve("gen.out")).toString();
		JAXBJaxme2.main(new String[] { schema("order.xsd").toString(), out });
		// the xs:date element is filled from a Calendar
		assertEquals(1, root(out + File.separator + "OrderImpl_sample.xml").getElementsByTagName("date").getLength());
		// what a run finds when the classes are up to date
		assertEquals("order.impl.OrderImpl", new JAXBJaxme2().generateBeans(null, out, "order"));
	}

	@Test
	void schema2XmlWithOnlyTheSchemaWritesBesideIt() throws Exception {
		schema("order.rnc");
		// The child JVM runs in dir with only the schema's file name, so the sample is looked for
		// there; the run is allowed up to 120 seconds.
		ChildJvm.Ended child = ChildJvm.run(dir.toFile(), null, "", 120, "zenvizo.tools.Schema2Xml", "order.rnc");
		assertEquals(0, child.exit(), child.out());
		root(dir.resolve("order_sample.xml").toString());
		assertFalse(Files.exists(dir.resolve("order.xsd")), "converted schema left behind");
	}

	@Test
	void schema2XmlFromUrlIntoNewFolder() throws Exception {
		byte[] xsd = Files.readAllBytes(schema("order.xsd"));
		// A local HTTP server on a free port serves the copied XSD under /schemas/order.xsd, and
		// the target new/out does not exist yet.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/schemas/order.xsd", ex -> {
			ex.sendResponseHeaders(200, xsd.length);
			ex.getResponseBody().write(xsd);
			ex.close();
		});
		server.start();
		try {
			String out = dir.resolve("new/out").toString();
			Schema2Xml.main(new String[] { "http://127.0.0.1:" + server.getAddress().getPort() + "/schemas/order.xsd", out });
			Element root = root(out + File.separator + "order_sample.xml");
			// A null prefix means the sample's root is written without a namespace prefix.
			assertNull(root.getPrefix());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void unknownExtensionIsRefused() throws Exception {
		Path txt = Files.writeString(dir.resolve("order.txt"), "order");
		// Schema2Xml.generate throws the exception directly, while JAXBXmlbeans.execute wraps the
		// same message in InvocationTargetException.
		Exception x = assertThrows(IllegalArgumentException.class,
				() -> new Schema2Xml().generate(txt.toString(), dir.toString(), null));
		assertEquals("Unknown extension txt", x.getMessage());
		x = assertThrows(InvocationTargetException.class,
				() -> JAXBXmlbeans.execute(new String[] { txt.toString(), dir.toString() }));
		assertEquals("Unknown extension txt", x.getCause().getMessage());
	}
}
