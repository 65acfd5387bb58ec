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
}
