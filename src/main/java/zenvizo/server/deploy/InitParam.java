/*
 * Holds one name/value parameter of a handler and its optional description, as three independent
 * string properties that stay null until set.
 */
package zenvizo.server.deploy;

/**
 * An init-param of a handler.
 */
public class InitParam {

	String description;
	String paramName;
	String paramValue;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public String getParamValue() {
		return paramValue;
	}

	public void setParamValue(String paramValue) {
		this.paramValue = paramValue;
	}
}
