/*
 * Names one JDBC driver, or DataSource class, and the sources built from it. All three values stay
 * null until set.
 */
package zenvizo.server.deploy.runtime;

/**
 * A JDBC driver (or DataSource class) and its sources.
 */
public class JdbcResource {

	String name;
	String driver;
	JdbcSource[] jdbcSource;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public JdbcSource[] getJdbcSource() {
		return jdbcSource;
	}

	public void setJdbcSource(JdbcSource[] jdbcSource) {
		this.jdbcSource = jdbcSource;
	}
}
