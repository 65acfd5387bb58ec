package zenvizo.jms.server.conf;

/**
 * A queue of conf/jeefs.xml: its name, the folder that stores its messages (may hold
 * ${property}) and what happens on acknowledge ("discard" removes the stored file).
 */
public class QueueDefinition {
	String name;
	String path;
	String onAcknowledge;

	public String getName() {
		return name;
	}

	public void setName(String v) {
		name = v;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String v) {
		path = v;
	}

	public String getOnAcknowledge() {
		return onAcknowledge;
	}

	public void setOnAcknowledge(String v) {
		onAcknowledge = v;
	}

	public String toString() {
		return "QueueDefinition[" + name + ", " + path + ", " + onAcknowledge + "]";
	}
}
