package zenvizo.server.deploy;

import java.lang.reflect.Method;

import zenvizo.convert.XMLJava;

/**
 * A named, typed configuration value (config-property-name, -value, -type).
 */
public class ConfigProperty {

	String configPropertyName;
	Object configPropertyValue;
	String configPropertyType;

	public String getConfigPropertyName() {
		return configPropertyName;
	}

	public void setConfigPropertyName(String configPropertyName) {
		this.configPropertyName = configPropertyName;
	}

	public Object getConfigPropertyValue() {
		return configPropertyValue;
	}

	public void setConfigPropertyValue(Object configPropertyValue) {
		this.configPropertyValue = configPropertyValue;
	}

	public String getConfigPropertyType() {
		return configPropertyType;
	}

	public void setConfigPropertyType(String configPropertyType) {
		this.configPropertyType = configPropertyType;
	}

	/**
	 * Calls, for each property, the target's setter of that name: the one taking the named type if
	 * there is one, else the one-argument setter of that name, the value converted to its type.
	 */
	public static void configure(Object target, ConfigProperty[] props) throws Exception {
		for (int i = 0; props != null && i < props.length; i++) {
			String name = props[i].getConfigPropertyName();
			String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
			Method found = null;
			Method[] m = target.getClass().getMethods();
			for (int j = 0; j < m.length; j++) {
				if (m[j].getName().equals(setter) && m[j].getParameterCount() == 1) {
					if (found == null || m[j].getParameterTypes()[0].getName().equals(props[i].getConfigPropertyType()))
						found = m[j];
				}
			}
			if (found == null)
				throw new IllegalArgumentException(target.getClass().getName() + " has no property " + name);
			Class type = found.getParameterTypes()[0];
			Object value = props[i].getConfigPropertyValue();
			if (value instanceof String && type != String.class)
				value = XMLJava.toValue(((String) value).trim(), type);
			found.invoke(target, value);
		}
	}
}
