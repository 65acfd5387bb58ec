// Stand-in for the ZQuery class of the Zql SQL parser (package Zql), which no registry serves:
// only the FROM clause that SqlLess reads.
package Zql;

import java.util.Vector;

public class ZQuery {

  Vector from = new Vector();

  /** table names of the FROM clause */
  public Vector getFrom() {
    return from;
  }
}
