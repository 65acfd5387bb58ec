package zenvizo.convert;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Writes a bean as XML. Each read-write property is an element named after the property in lower
 * case with hyphens (ejbName is ejb-name); an array or a collection is a repeated element; strings,
 * primitives, wrappers, enums and files are text; values that are neither beans nor such text are
 * skipped. With class-comments (the default) the root, and every element whose value's class is not
 * the declared type, holds a comment "class=<class name>" that XMLJava reads back.
 * Format keys: class-comments, generate-all (also null properties, as empty elements), indent,
 * encoding, allow-java-encodings (false: the encoding is written under its standard name).
 */
public class JavaXML {

	String rootName;
	boolean classComments = true;
	boolean generateAll = false;
	boolean allowJavaEncodings = true;
	int indent = 2;
	String encoding = "UTF-8";

	public JavaXML() {
	}

	public JavaXML(String rootName) {
		this.rootName = rootName;
	}

	/** "key=value"; an unknown key is ignored */
	public void setFormat(String format) {
		int eq = format.indexOf('=');
		if (eq < 0)
			return;
		String key = format.substring(0, eq).trim();
		String value = format.substring(eq + 1).trim();
		if (key.equals("class-comments"))
			classComments = !value.equalsIgnoreCase("false");
		else if (key.equals("generate-all"))
			generateAll = value.equalsIgnoreCase("true");
		else if (key.equals("allow-java-encodings"))
			allowJavaEncodings = !value.equalsIgnoreCase("false");
		else if (key.equals("encoding"))
			encoding = value;
		else if (key.equals("indent")) {
			try {
				indent = Integer.parseInt(value);
			} catch (NumberFormatException x) {
			}
		}
	}

	/** returns the XML text of the bean */
	public Object convert(Object bean) {
		String enc = encoding;
		if (!allowJavaEncodings) {
			try {
				enc = Charset.forName(encoding).name();
			} catch (Exception x) {
			}
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"").append(enc).append("\"?>\n");
		if (bean != null) {
			String name = rootName != null ? rootName : elementName(bean.getClass().getSimpleName());
			write(sb, name, bean, null, 0, new IdentityHashMap());
		}
		return sb.toString();
	}

	void write(StringBuilder sb, String name, Object value, Class declared, int depth, Map seen) {
		Class c = value.getClass();
		boolean mark = classComments && c != box(declared);
		String pad = pad(depth);
		if (isSimple(c)) {
			sb.append(pad).append('<').append(name).append('>');
			if (mark)
				sb.append("<!--class=").append(c.getName()).append("-->");
			String text = value instanceof File ? ((File) value).getPath() : value instanceof Enum ? ((Enum) value).name() : value.toString();
			sb.append(escape(text)).append("</").append(name).append(">\n");
			return;
		}
		if (!isBean(c) || seen.containsKey(value))
			return;
		seen.put(value, value);
		sb.append(pad).append('<').append(name).append(">\n");
		if (mark)
			sb.append(pad(depth + 1)).append("<!--class=").append(c.getName()).append("-->\n");
		for (PropertyDescriptor pd : properties(c)) {
			Object v;
			try {
				v = pd.getReadMethod().invoke(value);
			} catch (Exception x) {
				continue;
			}
			String en = elementName(pd.getName());
			Class t = pd.getPropertyType();
			if (v == null) {
				if (generateAll)
					sb.append(pad(depth + 1)).append('<').append(en).append("/>\n");
			} else if (v.getClass().isArray()) {
				Class comp = t.isArray() ? t.getComponentType() : Object.class;
				for (int i = 0; i < Array.getLength(v); i++) {
					Object item = Array.get(v, i);
					if (item != null)
						write(sb, en, item, comp, depth + 1, seen);
				}
			} else if (v instanceof Collection) {
				for (Iterator it = ((Collection) v).iterator(); it.hasNext();) {
					Object item = it.next();
					if (item != null)
						write(sb, en, item, Object.class, depth + 1, seen);
				}
			} else
				write(sb, en, v, t, depth + 1, seen);
		}
		sb.append(pad).append("</").append(name).append(">\n");
		seen.remove(value);
	}

	String pad(int depth) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < depth * indent; i++)
			sb.append(' ');
		return sb.toString();
	}

	static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '&')
				sb.append("&amp;");
			else if (ch == '<')
				sb.append("&lt;");
			else if (ch == '>')
				sb.append("&gt;");
			else if (ch >= ' ' || ch == '\t' || ch == '\n' || ch == '\r')
				sb.append(ch);
		}
		return sb.toString();
	}

	/** ejbName gives ejb-name, ZenvizoEa zenvizo-ea, wsdlURL wsdl-url */
	public static String elementName(String name) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			if (Character.isUpperCase(ch) && i > 0) {
				boolean prevUpper = Character.isUpperCase(name.charAt(i - 1));
				if (!prevUpper || (i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1))))
					sb.append('-');
			}
			sb.append(Character.toLowerCase(ch));
		}
		return sb.toString();
	}

	static Class box(Class c) {
		if (c == null || !c.isPrimitive())
			return c;
		return Array.get(Array.newInstance(c, 1), 0).getClass();
	}

	/** strings, primitives and their wrappers, big numbers, enums and files: written as text */
	public static boolean isSimple(Class c) {
		c = box(c);
		return c == String.class || c == Boolean.class || c == Character.class || c.isEnum() || c == File.class
				|| c == BigDecimal.class || c == BigInteger.class || (Number.class.isAssignableFrom(c) && c.getName().startsWith("java.lang."));
	}

	/** a class outside the platform's packages, with a public constructor without argument */
	static boolean isBean(Class c) {
		String n = c.getName();
		if (c.isInterface() || Modifier.isAbstract(c.getModifiers()) || n.startsWith("java.") || n.startsWith("javax.")
				|| n.startsWith("sun.") || n.startsWith("jdk.") || n.startsWith("org.w3c.") || n.startsWith("org.xml."))
			return false;
		try {
			return Modifier.isPublic(c.getConstructor().getModifiers());
		} catch (Exception x) {
			return false;
		}
	}

	/** read-write properties, in the order of their fields (superclass first), the others after */
	static List<PropertyDescriptor> properties(Class c) {
		List<String> fields = new ArrayList<String>();
		for (Class k = c; k != null && k != Object.class; k = k.getSuperclass()) {
			Field[] f = k.getDeclaredFields();
			for (int i = f.length - 1; i >= 0; i--)
				fields.add(0, f[i].getName().toLowerCase());
		}
		List<PropertyDescriptor> list = new ArrayList<PropertyDescriptor>();
		try {
			for (PropertyDescriptor pd : Introspector.getBeanInfo(c).getPropertyDescriptors())
				if (pd.getReadMethod() != null && pd.getWriteMethod() != null && pd.getPropertyType() != null)
					list.add(pd);
		} catch (Exception x) {
			return list;
		}
		list.sort(new Comparator<PropertyDescriptor>() {
			public int compare(PropertyDescriptor a, PropertyDescriptor b) {
				return Integer.compare(rank(fields, a), rank(fields, b));
			}
		});
		return list;
	}

	static int rank(List<String> fields, PropertyDescriptor pd) {
		int i = fields.indexOf(pd.getName().toLowerCase());
		return i < 0 ? Integer.MAX_VALUE : i;
	}
}
