/*
 * Root of the resources file: JDBC resources and web service client resources, plus a lookup of
 * the latter by JNDI name.
 */
package zenvizo.server.deploy.runtime;

/**
 * The root of conf/resources.xml.
 */
public class Resources {

	JdbcResource[] jdbcResource;

	public JdbcResource[] getJdbcResource() {
		return jdbcResource;
	}

	public void setJdbcResource(JdbcResource[] jdbcResource) {
		this.jdbcResource = jdbcResource;
	}

	ServiceResource[] serviceResource;

	public ServiceResource[] getServiceResource() {
		return serviceResource;
	}

	public void setServiceResource(ServiceResource[] serviceResource) {
		this.serviceResource = serviceResource;
	}

	/** the web service client resource of that JNDI name, or null */
	public ServiceResource getServiceResource(String jndiName) {
		// The scan stops at the first match, so duplicate JNDI names resolve to the earliest
		// entry; a null jndiName matches nothing.
		for (int i = 0; serviceResource != null && i < serviceResource.length; i++)
			if (jndiName != null && jndiName.equals(serviceResource[i].getJndiName()))
				return serviceResource[i];
		// Reached when the array is null or empty, or when no entry has that JNDI name.
		return null;
	}
}
