package zenvizo.convert;

import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

import zenvizo.data.NDList;

/**
 * Reads XML into beans, the inverse of JavaXML: each child element sets the property of the same
 * name (ejb-name sets ejbName, a namespace prefix is dropped), repeated elements fill an array or a
 * collection property, unknown elements are ignored. A comment "class=<class name>" in an element
 * names the class to build. A document naming no class, read without template, gives an NDList
 * tree. DTDs are never fetched.
 */
public class XMLJava {

	public XMLJava() {
	}

	/** the object of the class the document names, or an NDList */
	public Object convert(byte[] xml) throws Exception {
		return convert(xml, null);
	}

	/** fills and returns the template (a null template reads as convert(xml)) */
	public Object convert(byte[] xml, Object template) throws Exception {
		return convert(parse(new InputSource(new ByteArrayInputStream(xml))), template);
	}

	public Object convert(String xml, Object template) throws Exception {
		return convert(parse(new InputSource(new StringReader(xml))), template);
	}

	/** fills and returns the template; without one, the object the document names or an NDList */
	public Object convert(Document doc, Object template) throws Exception {
		Element root = doc.getDocumentElement();
		if (template == null) {
			Class c = markedClass(root);
			if (c == null)
				return toNDList(root);
			return value(root, c);
		}
		fill(template, root);
		return template;
	}

	/** parses without validation; every external entity or DTD reads as empty */
	public static Document parse(InputSource in) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(false);
		f.setValidating(false);
		try {
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception x) {
		}
		DocumentBuilder b = f.newDocumentBuilder();
		b.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		b.setErrorHandler(new ErrorHandler() {
			public void warning(SAXParseException e) {
			}

			public void error(SAXParseException e) {
			}

			public void fatalError(SAXParseException e) throws SAXParseException {
				throw e;
			}
		});
		return b.parse(in);
	}

	void fill(Object bean, Element e) throws Exception {
		Map<String, PropertyDescriptor> props = new HashMap<String, PropertyDescriptor>();
		for (PropertyDescriptor pd : JavaXML.properties(bean.getClass()))
			props.put(key(pd.getName()), pd);
		Map<PropertyDescriptor, List> multi = new LinkedHashMap<PropertyDescriptor, List>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			PropertyDescriptor pd = props.get(key(((Element) n).getTagName()));
			if (pd == null)
				continue;
			Class t = pd.getPropertyType();
			if (t.isArray() || Collection.class.isAssignableFrom(t)) {
				Object v = value((Element) n, t.isArray() ? t.getComponentType() : Object.class);
				if (v != null) {
					if (!multi.containsKey(pd))
						multi.put(pd, new ArrayList());
					multi.get(pd).add(v);
				}
			} else {
				Object v = value((Element) n, t);
				if (v != null || !t.isPrimitive())
					pd.getWriteMethod().invoke(bean, v);
			}
		}
		for (Map.Entry<PropertyDescriptor, List> en : multi.entrySet()) {
			Class t = en.getKey().getPropertyType();
			List l = en.getValue();
			Object v;
			if (t.isArray()) {
				v = Array.newInstance(t.getComponentType(), l.size());
				for (int i = 0; i < l.size(); i++)
					Array.set(v, i, l.get(i));
			} else {
				Collection c;
				if (t.isInterface() || Modifier.isAbstract(t.getModifiers()))
					c = Set.class.isAssignableFrom(t) ? new LinkedHashSet() : new ArrayList();
				else
					c = (Collection) newInstance(t);
				c.addAll(l);
				v = c;
			}
			en.getKey().getWriteMethod().invoke(bean, v);
		}
	}

	/** the value of an element for a property of type t, or of the class the element names */
	Object value(Element e, Class t) throws Exception {
		Class c = markedClass(e);
		if (c != null && (t.isAssignableFrom(c) || JavaXML.box(t) == c))
			t = c;
		if (JavaXML.isSimple(t))
			return toValue(e.getTextContent().trim(), t);
		if (t == Object.class)
			return e.getTextContent().trim();
		Object o = newInstance(t);
		fill(o, e);
		return o;
	}

	static String key(String name) {
		int colon = name.indexOf(':');
		return name.substring(colon + 1).replace("-", "").replace("_", "").toLowerCase();
	}

	/** the class named by a "class=" comment among the element's children, or null */
	static Class markedClass(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Comment) {
				String s = ((Comment) n).getData().trim();
				if (s.startsWith("class="))
					return loadClass(s.substring(6).trim());
			}
		}
		return null;
	}

	static Class loadClass(String name) {
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (cl != null)
				return Class.forName(name, true, cl);
		} catch (Exception x) {
		}
		try {
			return Class.forName(name);
		} catch (Exception x) {
			return null;
		}
	}

	static Object newInstance(Class c) throws Exception {
		Constructor k = c.getDeclaredConstructor();
		k.setAccessible(true);
		return k.newInstance();
	}

	/** text to String, primitive, wrapper, enum, BigDecimal, File...: null for an empty non-String */
	public static Object toValue(String s, Class t) throws Exception {
		t = JavaXML.box(t);
		if (t == String.class || t == Object.class)
			return s;
		if (s == null || s.length() == 0)
			return null;
		if (t == Character.class)
			return Character.valueOf(s.charAt(0));
		try {
			Method m = t.getMethod("valueOf", String.class);
			if (Modifier.isStatic(m.getModifiers()))
				return m.invoke(null, s);
		} catch (NoSuchMethodException x) {
		}
		return t.getConstructor(String.class).newInstance(s);
	}

	static NDList toNDList(Element e) {
		NDList l = new NDList(e.getTagName());
		NamedNodeMap a = e.getAttributes();
		for (int i = 0; i < a.getLength(); i++)
			l.setProperty(a.item(i).getNodeName(), a.item(i).getNodeValue());
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element)
				l.add(toNDList((Element) n));
		}
		return l;
	}
}
