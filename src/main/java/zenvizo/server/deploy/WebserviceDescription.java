/*
 * Groups the ports published under one WSDL file: the description's name, the WSDL and JAX-RPC
 * mapping file paths, and its port components. Values are stored and returned exactly as given.
 */
package zenvizo.server.deploy;

/**
 * A webservice-description of webservices.xml.
 */
public class WebserviceDescription {

	String description;
	String displayName;
	String webserviceDescriptionName;
	/**
	 * WSDL file path, kept as the string that was set and not resolved against any base here.
	 */
	String wsdlFile;
	/**
	 * JAX-RPC mapping file path, stored exactly as set.
	 */
	String jaxrpcMappingFile;
	/**
	 * Port components of this description; null until set, so code that loops over them needs a
	 * null check.
	 */
	PortComponent[] portComponent;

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

	public String getWebserviceDescriptionName() {
		return webserviceDescriptionName;
	}

	public void setWebserviceDescriptionName(String webserviceDescriptionName) {
		this.webserviceDescriptionName = webserviceDescriptionName;
	}

	public String getWsdlFile() {
		return wsdlFile;
	}

	public void setWsdlFile(String wsdlFile) {
		this.wsdlFile = wsdlFile;
	}

	public String getJaxrpcMappingFile() {
		return jaxrpcMappingFile;
	}

	public void setJaxrpcMappingFile(String jaxrpcMappingFile) {
		this.jaxrpcMappingFile = jaxrpcMappingFile;
	}

	public PortComponent[] getPortComponent() {
		return portComponent;
	}

	public void setPortComponent(PortComponent[] portComponent) {
		this.portComponent = portComponent;
	}
}
