/*
 * Root of a webservices document: a description, a display name and its web service descriptions.
 * addWebserviceDescription grows the array one entry at a time.
 */
package zenvizo.server.deploy;

/**
 * The root of webservices.xml.
 */
public class Webservices {

	String description;
	String displayName;
	WebserviceDescription[] webserviceDescription;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public WebserviceDescription[] getWebserviceDescription() {
		return webserviceDescription;
	}

	public void setWebserviceDescription(WebserviceDescription[] webserviceDescription) {
		this.webserviceDescription = webserviceDescription;
	}

	public void addWebserviceDescription(WebserviceDescription wd) {
		// A null array counts as empty, so the first add yields an array of length 1.
		int n = webserviceDescription == null ? 0 : webserviceDescription.length;
		WebserviceDescription[] all = new WebserviceDescription[n + 1];
		// Skipping the copy when n is 0 keeps arraycopy from being handed a null source, which
		// would throw NullPointerException.
		if (n > 0)
			System.arraycopy(webserviceDescription, 0, all, 0, n);
		// The new entry goes last. For example, with 2 existing entries n is 2, the new array has
		// length 3, slots 0 and 1 are copies and wd fills slot 2.
		all[n] = wd;
		webserviceDescription = all;
	}
}
