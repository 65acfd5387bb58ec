package zenvizo.server.deploy;

/**
 * A port-component-ref of a service-ref: the endpoint interface and the port it links to.
 */
public class PortComponentRef {
	String serviceEndpointInterface;
	String portComponentLink;

	public String getServiceEndpointInterface() {
		return serviceEndpointInterface;
	}

	public void setServiceEndpointInterface(String s) {
		serviceEndpointInterface=s;
	}

	public String getPortComponentLink() {
		return portComponentLink;
	}

	public void setPortComponentLink(String s) {
		portComponentLink=s;
	}
}
