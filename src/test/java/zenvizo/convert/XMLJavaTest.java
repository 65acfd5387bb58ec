package zenvizo.convert;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvizo.data.NDList;
import zenvizo.util.FileUtility;

class XMLJavaTest {

	public static class Part {
		String label;
		public String getLabel() { return label; }
		public void setLabel(String s) { label = s; }
	}

	public static class SubPart extends Part {
		int weight;
		public int getWeight() { return weight; }
		public void setWeight(int w) { weight = w; }
	}

	public static class Box {
		String name;
		int count;
		Part part;
		Part[] parts;
		Part special;
		public String getName() { return name; }
		public void setName(String s) { name = s; }
		public int getCount() { return count; }
		public void setCount(int c) { count = c; }
		public Part getPart() { return part; }
		public void setPart(Part p) { part = p; }
		public Part[] getParts() { return parts; }
		public void setParts(Part[] p) { parts = p; }
		public Part getSpecial() { return special; }
		public void setSpecial(Part p) { special = p; }
	}

	public static class Params {
		File baseDir = new File("/tmp/x");
		Set names = Set.of("a");
		List list = List.of(new File("f"));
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

	static Part part(Part p, String label) {
		p.setLabel(label);
		return p;
	}

	@Test
	void beanRoundTripWithAndWithoutClassComments(@TempDir Path dir) throws Exception {
		Box box = new Box();
		box.setName("a & <b>");
		box.setCount(3);
		box.setPart(part(new Part(), "inner"));
		box.setParts(new Part[] { part(new Part(), "p1"), part(new Part(), "p2") });
		SubPart sp = new SubPart();
		sp.setWeight(7);
		box.setSpecial(part(sp, "sub"));

		String xml = FileUtility.ToXml(box);
		assertTrue(xml.contains("<box>") && xml.contains("<special>"), xml);
		File f = dir.resolve("box.xml").toFile();
		Files.writeString(f.toPath(), xml);
		Box back = (Box) FileUtility.ReadFromXml(f);
		assertEquals(xml, FileUtility.ToXml(back));
		assertEquals(7, ((SubPart) back.getSpecial()).getWeight());
		assertEquals("p2", back.getParts()[1].getLabel());

		JavaXML conv = new JavaXML();
		conv.setFormat("class-comments=false");
		conv.setFormat("inden=1");
		String plain = (String) conv.convert(box);
		assertFalse(plain.contains("class="));
		Files.writeString(f.toPath(), plain);
		assertTrue(FileUtility.ReadFromXml(f) instanceof NDList);
		Box filled = (Box) FileUtility.ReadFromXml(f, new Box());
		assertEquals("a & <b>", filled.getName());
		assertEquals(3, filled.getCount());
		assertEquals("inner", filled.getPart().getLabel());
		assertEquals(2, filled.getParts().length);
		assertEquals("sub", filled.getSpecial().getLabel());
	}

	@Test
	void schemaReadsAsTree() throws Exception {
		String xsd = "<?xml version='1.0'?><xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema'"
				+ " targetNamespace='urn:shop'><xsd:complexType name='T'/><xsd:element name='order'/>"
				+ "<xsd:element name='item'/></xsd:schema>";
		NDList os = (NDList) new XMLJava().convert(xsd.getBytes("UTF-8"));
		assertEquals("urn:shop", os.getProperty("targetNamespace"));
		assertNull(os.getProperty("version"));
		assertEquals("order", os.get(0, "xsd:element").getProperty("name"));
		assertEquals("item", os.get(1, "xsd:element").getProperty("name"));
		assertNull(os.get(2, "xsd:element"));
		assertNull(os.get(0, "xs:element"));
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
