/*
 * Checks StandaloneDomDataEngineManager against HSQLDB in-memory databases. One test builds the
 * repository schema from a class-path SQL script and fills MESSAGE_QUALIFIER. It then checks that
 * the manager reads qualifiers at initialize, keeps serving the old ones until reloadDE, and has
 * cleared them when a reload fails. The other test shows initialize failing on a database without
 * the repository tables.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import javax.resource.spi.ResourceAllocationException;

import org.junit.jupiter.api.Test;

import zenvizo.connector.data.MessageManager;

class StandaloneDomDataEngineManagerTest {

  /** the README example: two qualifiers, initialize, read back, change the table, reloadDE */
  @Test
  void initializeReadAndReload() throws Exception {
    // Each test names its own in-memory database (repo1, repo2), so neither sees the other's
    // tables.
    try (Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:repo1", "sa", "")) {
      try (InputStream in = getClass().getResourceAsStream("/zenvizo/record/repository.sql");
          Statement st = c.createStatement()) {
        // Comments from -- to the line end are stripped, the text is split at ';', and blank
        // pieces are skipped.
        for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("--.*", "").split(";"))
          if (!sql.isBlank())
            st.execute(sql);
      }
      PreparedStatement ps = c.prepareStatement("insert into MESSAGE_QUALIFIER values (?, ?)");
      for (String[] r : new String[][] {{"order", "ORD"}, {"invoice", "INV"}}) {
        ps.setString(1, r[0]);
        ps.setString(2, r[1]);
        ps.executeUpdate();
      }
      StandaloneDomDataEngineManager de = new StandaloneDomDataEngineManager();
      de.setConnection(c);
      de.initialize();
      MessageManager mm = de.getMessageManager();
      assertEquals("ORD", mm.getMessageQualifier("order"));
      assertEquals("INV", mm.getMessageQualifier("invoice"));

      c.createStatement().executeUpdate("update MESSAGE_QUALIFIER set QUALIFIER = 'ORD2' where NAME = 'order'");
      // The update is not seen until a reload, which shows the qualifiers are held in memory after
      // initialize.
      assertEquals("ORD", mm.getMessageQualifier("order"));
      de.reloadDE();
      assertEquals("ORD2", de.getMessageManager().getMessageQualifier("order"));

      // a failed reload is thrown and leaves the qualifiers cleared
      c.createStatement().execute("drop table MESSAGE_QUALIFIER");
      // With the table dropped, reloadDE throws RemoteException.
      assertThrows(RemoteException.class, de::reloadDE);
      // After the failed reload the manager still answers, but with null for a name that was
      // loaded before.
      assertNull(de.getMessageManager().getMessageQualifier("invoice"));
    }
  }

  @Test
  void initializeWithoutRepository() throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:repo2", "sa", "")) {
      StandaloneDomDataEngineManager de = new StandaloneDomDataEngineManager();
      de.setConnection(c);
      // Without the repository tables, initialize throws ResourceAllocationException.
      assertThrows(ResourceAllocationException.class, de::initialize);
    }
  }
}
