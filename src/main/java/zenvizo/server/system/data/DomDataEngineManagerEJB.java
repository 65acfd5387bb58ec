package zenvizo.server.system.data;

import java.sql.Connection;

import javax.resource.spi.ResourceAllocationException;

/**
 * The data engine's bean; its repository connection is handed in with setConnection.
 */
public class DomDataEngineManagerEJB {

  protected Connection conn;

  public void setConnection(Connection c) {
    conn = c;
  }

  /** checks the repository connection; subclasses read the repository */
  public void initialize() throws ResourceAllocationException {
    if (conn == null)
      throw new ResourceAllocationException("no repository connection");
  }
}
