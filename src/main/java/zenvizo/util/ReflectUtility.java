package zenvizo.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;

/**
 * Reflection helpers.
 */
public class ReflectUtility {

	/**
	 * True for the Java primitives, their wrappers, String, BigInteger, BigDecimal, Date and Calendar.
	 */
	public static boolean isPrimitive(Class c) {
		return c.isPrimitive() || c == String.class || c == Boolean.class || c == Character.class
			|| c == Byte.class || c == Short.class || c == Integer.class || c == Long.class
			|| c == Float.class || c == Double.class
			|| c == BigInteger.class || c == BigDecimal.class || Date.class.isAssignableFrom(c)
			|| Calendar.class.isAssignableFrom(c);
	}

	/**
	 * The same test on a class name; a name that cannot be loaded is not primitive.
	 */
	public static boolean isPrimitive(String className) {
		String[] prim = { "boolean", "byte", "char", "short", "int", "long", "float", "double" };
		for( int i = 0; i < prim.length; i++ )
			if( prim[i].equals(className) )
				return true;
		try {
			return isPrimitive(Class.forName(className));
		} catch( ClassNotFoundException e ) {
			return false;
		}
	}

	/**
	 * A property name as a class name: "item" gives "Item", "line-item" gives "LineItem".
	 */
	public static String toJavaClass(String name) {
		StringBuffer sb = new StringBuffer();
		boolean up = true;
		for( int i = 0; i < name.length(); i++ ) {
			char c = name.charAt(i);
			if( c == '-' || c == '_' || c == '.' ) {
				up = true;
				continue;
			}
			sb.append(up ? Character.toUpperCase(c) : c);
			up = false;
		}
		return sb.toString();
	}
}
