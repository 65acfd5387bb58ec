package zenvizo.data;

import java.util.ArrayList;
import java.util.List;

/**
 * An element with its child elements (each itself an NDList).
 */
public class NDList extends NDEntry {

	List<NDEntry> children = new ArrayList<NDEntry>();

	public NDList(String name) {
		super(name);
	}

	public void add(NDEntry child) {
		children.add(child);
	}

	/** the i-th child element, or null */
	public NDEntry get(int i) {
		return i >= 0 && i < children.size() ? children.get(i) : null;
	}

	/** the i-th child element with that tag name (prefix included, as "xsd:element"), or null */
	public NDEntry get(int i, String qName) {
		for (NDEntry e : children) {
			if (e.getName().equals(qName) && i-- == 0)
				return e;
		}
		return null;
	}
}
