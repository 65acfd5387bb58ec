package zenvizo.connector.data;

import java.io.PrintWriter;

/**
 * Base of the repositories: holds the debug writer.
 */
public abstract class AbstractManagerRepository implements ManagerRepository {

  protected PrintWriter debugWriter;

  public void setDebugWriter(PrintWriter pw) {
    debugWriter = pw;
  }

  /** prints a debug line when a debug writer is set */
  protected void debug(String s) {
    if (debugWriter != null)
      debugWriter.println(s);
  }
}
