package zenvizo.ui.util;

import java.util.ResourceBundle;

/**
 * Looks texts up in a bundle, then in a second one (which may be null).
 */
public class ResourceLoader {

	ResourceBundle bundle, fallback;

	public ResourceLoader(ResourceBundle bundle, ResourceBundle fallback) {
		this.bundle = bundle;
		this.fallback = fallback;
	}

	/**
	 * The text of the key, or null when neither bundle has it.
	 */
	public String getResourceString(String key) {
		if( bundle != null && bundle.containsKey(key) )
			return bundle.getString(key);
		if( fallback != null && fallback.containsKey(key) )
			return fallback.getString(key);
		return null;
	}
}
