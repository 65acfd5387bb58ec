/*
 * Root of ejb-jar.xml, holding its description, display name and enterprise-beans section, and
 * finding a bean by ejb-name across all three bean kinds.
 */
package zenvizo.server.deploy;

/**
 * The root of ejb-jar.xml.
 */
public class EjbJar extends Jar {

	String description;
	String displayName;
	EnterpriseBeans enterpriseBeans;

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

	public EnterpriseBeans getEnterpriseBeans() {
		return enterpriseBeans;
	}

	public void setEnterpriseBeans(EnterpriseBeans enterpriseBeans) {
		this.enterpriseBeans = enterpriseBeans;
	}

	/** the bean of that ejb-name, or null */
	public Bean getEjb(String ejbName) {
		if (enterpriseBeans == null)
			return null;
		// Session beans are searched first, then entity, then message-driven, so a name used twice
		// returns the first match in that order.
		Bean[][] all = { enterpriseBeans.getSession(), enterpriseBeans.getEntity(), enterpriseBeans.getMessageDriven() };
		for (int i = 0; i < all.length; i++) {
			for (int j = 0; all[i] != null && j < all[i].length; j++) {
				// A null bean array or ejb-name is skipped, and a null argument never matches.
				if (all[i][j].getEjbName() != null && all[i][j].getEjbName().equals(ejbName))
					return all[i][j];
			}
		}
		return null;
	}
}
