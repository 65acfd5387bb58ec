/*
 * Tests both converters: XMLJava reading a schema without a template into an NDList tree and
 * filling a Box while skipping unknown elements, and JavaXML writing a Params whose fields are
 * platform types.
 */
package zenvizo.convert;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import zenvizo.data.NDList;

class XMLJavaTest {

	public static class Box {
		int count;
		public int getCount() { return count; }
		public void setCount(int c) { count = c; }
	}

	public static class Params {
		File baseDir = new File("/tmp/x");
		Set names = Set.of("a");
		List list = List.of(new File("f"));
		/**
		 * A ClassLoader field, which the test expects the writer to leave out of the XML.
		 */
		ClassLoader loader = getClass().getClassLoader();
		public File getBaseDir() { return baseDir; }
		public void setBaseDir(File f) { baseDir = f; }
		public Set getNames() { return names; }
		public void setNames(Set s) { names = s; }
		public List getList() { return list; }
		public void setList(List l) { list = l; }
		public ClassLoader getLoader() { return loader; }
		public void setLoader(ClassLoader l) { loader = l; }
	}

	@Test
	void schemaReadsAsTree() throws Exception {
		String xsd = "<?xml version='1.0'?><xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema'"
				+ " targetNamespace='urn:shop'><xsd:complexType name='T'/><xsd:element name='order'/>"
				+ "<xsd:element name='item'/></xsd:schema>";
		NDList os = (NDList) new XMLJava().convert(xsd.getBytes("UTF-8"));
		assertEquals("urn:shop", os.getProperty("targetNamespace"));
		// The XML declaration's version does not become a property of the root, while the schema's
		// targetNamespace does.
		assertNull(os.getProperty("version"));
		// Children are looked up by their prefixed name and counted per name: indexes 0 and 1 give
		// the two elements, 2 gives null, and the xs prefix matches nothing.
		assertEquals("order", os.get(0, "xsd:element").getProperty("name"));
		assertEquals("item", os.get(1, "xsd:element").getProperty("name"));
		assertNull(os.get(2, "xsd:element"));
		assertNull(os.get(0, "xs:element"));
		// get(0) without a name counts every child, so the complexType, first in the document,
		// comes first.
		assertEquals("T", os.get(0).getProperty("name"));
	}

	@Test
	void unknownElementsIgnoredAndPlatformTypesTolerated() throws Exception {
		Box b = (Box) new XMLJava().convert("<box><other><x/></other><count>4</count></box>", new Box());
		assertEquals(4, b.getCount());

		JavaXML conv = new JavaXML("params");
		conv.setFormat("generate-all=true");
		conv.setFormat("class-comments=false");
		String xml = (String) conv.convert(new Params());
		assertTrue(xml.contains("<base-dir>/tmp/x</base-dir>") && xml.contains("<names>a</names>"), xml);
		assertFalse(xml.contains("<loader>"), xml);
	}
}
