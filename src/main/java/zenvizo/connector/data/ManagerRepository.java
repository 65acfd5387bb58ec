package zenvizo.connector.data;

import java.util.Map;

import javax.resource.spi.ResourceAllocationException;

/**
 * Where the data engine reads its definitions from.
 */
public interface ManagerRepository {

  /** message qualifier name -> qualifier */
  public Map readMessageQualifier() throws ResourceAllocationException;
}
