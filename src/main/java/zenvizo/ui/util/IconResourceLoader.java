package zenvizo.ui.util;

import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
 * Loads icons from the class path under an image path; a bundle key may name the image file.
 */
public class IconResourceLoader {

	ResourceBundle bundle;
	String imagePath = "";

	public IconResourceLoader(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	public void setImagePath(String path) {
		imagePath = path;
	}

	/**
	 * The icon, or null when no such image is on the class path.
	 */
	public ImageIcon getImageIcon(String name) {
		if( bundle != null && bundle.containsKey(name) )
			name = bundle.getString(name);
		URL url = IconResourceLoader.class.getClassLoader().getResource(imagePath + name);
		return url == null ? null : new ImageIcon(url);
	}
}
