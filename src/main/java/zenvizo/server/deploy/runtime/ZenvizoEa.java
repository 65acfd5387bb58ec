/*
 * Root of the enterprise application file: its array of applications, null until set.
 */
package zenvizo.server.deploy.runtime;

/**
 * The root of zenvizo-ea.xml.
 */
public class ZenvizoEa {

	EnterpriseApplication[] enterpriseApplication;

	public EnterpriseApplication[] getEnterpriseApplication() {
		return enterpriseApplication;
	}

	public void setEnterpriseApplication(EnterpriseApplication[] enterpriseApplication) {
		this.enterpriseApplication = enterpriseApplication;
	}
}
