package zenvizo.server.deploy;

/**
 * A service-ref: the client view of a web service (service interface, WSDL file, ports, handlers).
 */
public class ServiceRef {
	String serviceInterface;
	String wsdlFile;
	PortComponentRef[] portComponentRef;
	Handler[] handler;

	public String getServiceInterface() {
		return serviceInterface;
	}

	public void setServiceInterface(String s) {
		serviceInterface=s;
	}

	public String getWsdlFile() {
		return wsdlFile;
	}

	public void setWsdlFile(String s) {
		wsdlFile=s;
	}

	public PortComponentRef[] getPortComponentRef() {
		return portComponentRef;
	}

	public void setPortComponentRef(PortComponentRef[] p) {
		portComponentRef=p;
	}

	public Handler[] getHandler() {
		return handler;
	}

	public void setHandler(Handler[] h) {
		handler=h;
	}
}
