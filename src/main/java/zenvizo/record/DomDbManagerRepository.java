/*
 * Reads the MESSAGE_QUALIFIER table through a JDBC connection supplied by the caller and returns a
 * map from each NAME to its QUALIFIER.
 */
package zenvizo.record;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.resource.spi.ResourceAllocationException;

import zenvizo.connector.data.AbstractManagerRepository;

/**
 * Repository in a database: the table of zenvizo/record/repository.sql.
 */
public class DomDbManagerRepository extends AbstractManagerRepository {

  /**
   * This class never closes the connection; the caller keeps it open and closes it.
   */
  Connection conn;

  public DomDbManagerRepository(Connection conn) {
    this.conn = conn;
  }

  public Map readMessageQualifier() throws ResourceAllocationException {
    Map map = new HashMap();
    try {
      Statement st = conn.createStatement();
      ResultSet rs = st.executeQuery("select NAME, QUALIFIER from MESSAGE_QUALIFIER");
      while (rs.next())
        map.put(rs.getString(1), rs.getString(2));
      rs.close();
      st.close();
    } catch (SQLException e) {
      // The SQLException's message is copied and the exception itself is attached as the cause, so
      // callers see the resource exception type the method declares.
      ResourceAllocationException rae = new ResourceAllocationException(e.getMessage());
      rae.initCause(e);
      throw rae;
    }
    debug("DomDbManagerRepository: " + map.size() + " message qualifiers read");
    return map;
  }
}
