package zenvizo.server.deploy.runtime;

import zenvizo.server.deploy.Jar;

/**
 * An ejb jar of an application: name is its folder relative to zenvizo.base (apps/shop/orders).
 */
public class RtEjbJar {

	String name;
	RtEjb[] rtEjb;
	RtServiceRef[] rtServiceRef;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public RtEjb[] getRtEjb() {
		return rtEjb;
	}

	public void setRtEjb(RtEjb[] rtEjb) {
		this.rtEjb = rtEjb;
	}

	public RtServiceRef[] getRtServiceRef() {
		return rtServiceRef;
	}

	public void setRtServiceRef(RtServiceRef[] rtServiceRef) {
		this.rtServiceRef = rtServiceRef;
	}

	/**
	 * null: no descriptor is attached to a jar read from zenvizo-ea.xml; callers load it
	 * (WebsvcsSrv does). Not a property: it is not written to XML.
	 */
	public Jar getJar() {
		return null;
	}

	/** the RtEjb of that ejb-name, or null */
	public Object getRtServerObject(String ejbName) {
		for (int i = 0; rtEjb != null && i < rtEjb.length; i++) {
			if (ejbName.equals(rtEjb[i].getEjbName()))
				return rtEjb[i];
		}
		return null;
	}
}
