package zenvizo.server.deploy.runtime;

import zenvizo.server.deploy.ServiceRef;

/**
 * A web service client resource of conf/resources.xml: its name (the client jar's, under
 * websvcs-res/), JNDI name, WSDL URL, service-ref and the Axis service locator class.
 */
public class ServiceResource {
	String name;
	String jndiName;
	String wsdlUrl;
	ServiceRef serviceRef;
	String serviceLocatorClass;

	public String getName() {
		return name;
	}

	public void setName(String s) {
		name=s;
	}

	public String getJndiName() {
		return jndiName;
	}

	public void setJndiName(String s) {
		jndiName=s;
	}

	public String getWsdlUrl() {
		return wsdlUrl;
	}

	public void setWsdlUrl(String s) {
		wsdlUrl=s;
	}

	public ServiceRef getServiceRef() {
		return serviceRef;
	}

	public void setServiceRef(ServiceRef s) {
		serviceRef=s;
	}

	public String getServiceLocatorClass() {
		return serviceLocatorClass;
	}

	public void setServiceLocatorClass(String s) {
		serviceLocatorClass=s;
	}
}
