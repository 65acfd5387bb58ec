/*
 * Holds one handler's settings as plain properties: its name and class, init parameters, SOAP
 * headers and roles, and a port name. Values are stored without checks, and each getter returns
 * the field itself, so an absent element reads as null.
 */
package zenvizo.server.deploy;

/**
 * A JAX-RPC handler of a port component or service reference.
 */
public class Handler {

	String description;
	String displayName;
	String handlerName;
	String handlerClass;
	/**
	 * Init parameters in the order they were set. The array is shared with the caller rather than
	 * copied, so editing the returned array changes this handler.
	 */
	InitParam[] initParam;
	/**
	 * SOAP header entries as plain strings, one per element; null when none were given.
	 */
	String[] soapHeader;
	String[] soapRole;
	/**
	 * Single port name; null when the handler is not bound to a named port.
	 */
	String portName;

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

	public String getHandlerName() {
		return handlerName;
	}

	public void setHandlerName(String handlerName) {
		this.handlerName = handlerName;
	}

	public String getHandlerClass() {
		return handlerClass;
	}

	public void setHandlerClass(String handlerClass) {
		this.handlerClass = handlerClass;
	}

	public InitParam[] getInitParam() {
		return initParam;
	}

	public void setInitParam(InitParam[] initParam) {
		this.initParam = initParam;
	}

	public String[] getSoapHeader() {
		return soapHeader;
	}

	public void setSoapHeader(String[] soapHeader) {
		this.soapHeader = soapHeader;
	}

	public String[] getSoapRole() {
		return soapRole;
	}

	public void setSoapRole(String[] soapRole) {
		this.soapRole = soapRole;
	}

	public String getPortName() {
		return portName;
	}

	public void setPortName(String portName) {
		this.portName = portName;
	}
}
