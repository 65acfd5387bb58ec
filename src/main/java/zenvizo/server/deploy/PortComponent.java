/*
 * Describes one port of a web service description: its name, the WSDL port it serves, the endpoint
 * interface, the implementing bean and its handler chain. Getters return the stored values
 * themselves and setters keep what they are given, so a caller that edits a returned array changes
 * this object.
 */
package zenvizo.server.deploy;

/**
 * A port-component of webservices.xml; service-impl-bean is read as the text of its link.
 */
public class PortComponent {

	String description;
	String displayName;
	String portComponentName;
	String wsdlPort;
	/**
	 * Endpoint interface name as a string; nothing here checks that it names a loadable class.
	 */
	String serviceEndpointInterface;
	String serviceImplBean;
	/**
	 * Handler chain of this port in array order; null when no handler was set, so callers that
	 * loop over it must check for null first.
	 */
	Handler[] handler;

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

	public String getPortComponentName() {
		return portComponentName;
	}

	public void setPortComponentName(String portComponentName) {
		this.portComponentName = portComponentName;
	}

	public String getWsdlPort() {
		return wsdlPort;
	}

	public void setWsdlPort(String wsdlPort) {
		this.wsdlPort = wsdlPort;
	}

	public String getServiceEndpointInterface() {
		return serviceEndpointInterface;
	}

	public void setServiceEndpointInterface(String serviceEndpointInterface) {
		this.serviceEndpointInterface = serviceEndpointInterface;
	}

	public String getServiceImplBean() {
		return serviceImplBean;
	}

	public void setServiceImplBean(String serviceImplBean) {
		this.serviceImplBean = serviceImplBean;
	}

	public Handler[] getHandler() {
		return handler;
	}

	public void setHandler(Handler[] handler) {
		this.handler = handler;
	}
}
