/*
 * Drives SqlLess.main in-process with scripted prompt input, and checks the printed output and the
 * files its export and backup commands write. Most tests use an HSQLDB file database under the
 * JUnit temp folder, chosen with -d hsqlnosrv and -b as the path. serverDatabase starts an HSQLDB
 * network server on a free port instead. dataSourceFromResources writes conf/resources.xml under a
 * temporary zenvizo.base, so the tool finds a DataSource by JNDI name. The scripts that use a file
 * database end with shutdown before q.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.hsqldb.server.Server;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.util.FileUtility;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqlLessTest {

  /**
   * An instance field, so each test gets a fresh folder and an empty database.
   */
  @TempDir
  Path dir;

  /** runs SqlLess.main with the given prompt input; returns what it printed (stdout and stderr) */
  static String run(String input, String... args) throws Exception {
    // input becomes System.in for the prompt, and stdout and stderr are captured together.
    return StdCapture.runBoth(input, () -> SqlLess.main(args));
  }

  String read(String name) throws Exception {
    return Files.readString(dir.resolve(name));
  }

  /**
   * Row 1 holds an embedded quote and the binary value 0AFF, and row 2 is all null, so each output
   * format shows its quoting, hex and null handling.
   */
  static final String CREATE = "create table T (ID INTEGER PRIMARY KEY, NAME VARCHAR(20), PRICE DECIMAL(10,2), DATA LONGVARBINARY)\n"
      + "insert into T values (1, 'it''s', 2.50, X'0AFF')\ninsert into T values (2, null, null, null)\n";

  @Test
  void fileDatabase() throws Exception {
    // Each export command sends the next select into its file; the CSV holds only row 1 because
    // its select has where ID = 1.
    String o = run(CREATE + "select * from T\ndescribe T\n"
        + "exportcsv " + dir.resolve("t.csv") + "\nselect * from T where ID = 1\n"
        + "exportsql " + dir.resolve("t.sql") + "\nselect * from T\n"
        + "exportxml " + dir.resolve("t.xml") + "\nselect * from T\nunexport\n"
        + "backup " + dir.resolve("b.sql") + "\nshutdown\nq\n",
        "-d", "hsqlnosrv", "-b", dir.resolve("db/test").toString(), "-c");
    assertTrue(o.contains("Connecting using jdbc:hsqldb:file:" + dir.resolve("db/test")), o);
    // Rows print with " - " between values, null as "null" and binary as uppercase hex.
    assertTrue(o.contains("ID  NAME  PRICE  DATA  \n1 - it's - 2.50 - 0AFF\n2 - null - null - null\n"), o);
    // describe prints the name, the type with its precision, whether the column is nullable, and
    // whether it is a key.
    assertTrue(o.contains("ID                   INTEGER(32)          NO    YES\n"
        + "NAME                 VARCHAR(20)          YES   NO\nPRICE                DECIMAL(10,2)        YES   NO\n"), o);
    // The CSV header is a single quoted field of the comma-joined column names, followed by the
    // spaces of the screen header; every value is quoted.
    assertEquals("\"ID,NAME,PRICE,DATA  \"\n\"1\",\"it's\",\"2.50\",\"0AFF\"\n", read("t.csv"));
    String sql = read("t.sql");
    // The SQL export starts with the table layout as # comment lines, and every value in its
    // inserts is quoted, numbers included.
    assertTrue(sql.contains("# create table T (\n#     ID INTEGER(11),"), sql);
    assertTrue(sql.endsWith("insert into T values('1','it''s','2.50','0AFF');\ninsert into T values('2',null,null,null);\n"), sql);
    String xml = read("t.xml");
    assertTrue(xml.startsWith("<sql request=\"select * from T\">\n  <row number=\"1\">\n    <ID type=\"Integer\">1</ID>\n"), xml);
    assertTrue(xml.contains("<DATA type=\"byte[]\">0AFF</DATA>\n  </row>\n  <row number=\"2\">"), xml);
    assertTrue(xml.endsWith("    <DATA/>\n  </row>\n</sql>\n"), xml);
    // The backup writes drop, create with a primary-key clause, then inserts; binary is in
    // lowercase hex here, unlike the exports.
    assertEquals("drop table if exists T;\n"
        + "create table T (ID INTEGER(32), NAME VARCHAR(20), PRICE DECIMAL(10,2), DATA VARBINARY(16777216), PRIMARY KEY (ID));\n"
        + "insert into T values('1','it''s','2.50','0aff');\ninsert into T values('2',null,null,null);\n", read("b.sql"));
  }

  /** a backup cuts a value before doubling its quotes; the XML export escapes markup, in the request too; CSV doubles quotes */
  @Test
  void quotesAndMarkup() throws Exception {
    // abcd' is exactly five characters, the column width, so it is kept whole and only then
    // written as 'abcd'''. Doubling first would give six characters, and cutting those to five
    // would leave an unbalanced quote. Both rows sort below 'b', so the first XML export holds two
    // rows and its request contains a raw <.
    run("create table Q (S VARCHAR(5))\ninsert into Q values ('abcd''')\ninsert into Q values ('a&<b>')\n"
        + "exportxml " + dir.resolve("q.xml") + "\nselect * from Q where S < 'b'\n"
        + "exportxml2 " + dir.resolve("q2.xml") + "\nselect * from Q\n"
        + "exportcsv " + dir.resolve("q.csv") + "\nselect 'a \"b\"' from Q where S = 'a&<b>'\nunexport\n"
        + "backup " + dir.resolve("q.sql") + "\nshutdown\nq\n",
        "-d", "hsqlnosrv", "-b", dir.resolve("db/q").toString(), "-c");
    assertTrue(read("q.sql").endsWith("insert into Q values('abcd''');\ninsert into Q values('a&<b>');\n"), read("q.sql"));
    String xml = read("q.xml");
    assertTrue(xml.startsWith("<sql request=\"select * from Q where S &lt; 'b'\">\n"), xml);
    assertTrue(xml.contains("<S type=\"String\">a&amp;&lt;b&gt;</S>"), xml);
    // Parsing throws unless the exported file is well-formed XML.
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dir.resolve("q.xml").toFile());
    // exportxml2 wraps strings in CDATA instead of escaping them.
    assertTrue(read("q2.xml").contains("<S type=\"String\"><![CDATA[a&<b>]]></S>"), read("q2.xml"));
    // The value a "b" becomes "a ""b""" in the CSV.
    assertTrue(read("q.csv").endsWith("\n\"a \"\"b\"\"\"\n"), read("q.csv"));
  }

  @Test
  void serverDatabase() throws Exception {
    // The port is released before the HSQLDB server binds it.
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    Server server = new Server();
    // Null writers silence the server's log and error output.
    server.setLogWriter(null);
    server.setErrWriter(null);
    server.setAddress("127.0.0.1");
    server.setPort(port);
    server.setDatabaseName(0, "zdb");
    // The database lives only in the server's memory under the alias zdb, which is the name after
    // the port in the JDBC URL.
    server.setDatabasePath(0, "mem:zdb");
    // With this set, server shutdown does not end the test JVM.
    server.setNoSystemExit(true);
    server.start();
    try {
      // No shutdown command is sent; the in-memory database goes when the finally block stops the
      // server.
      String o = run(CREATE + "select NAME from T where ID = 1\nq\n",
          "-d", "hsql", "-h", "127.0.0.1", "-P", "" + port, "-b", "zdb", "-c");
      assertTrue(o.contains("Connecting using jdbc:hsqldb:hsql://127.0.0.1:" + port + "/zdb"), o);
      assertTrue(o.contains("NAME  \nit's\n"), o);
    } finally {
      server.shutdown();
    }
  }

  @Test
  void scripts() throws Exception {
    // The script has a comment line, a statement spread over two lines, and a final statement
    // without ';'.
    Files.writeString(dir.resolve("s.sql"), "-- a table\ncreate table S (ID INTEGER);\ninsert into S\n  values (1);\ninsert into S values (2)\n");
    Files.writeString(dir.resolve("bad.sql"), "insert into NOPE values (1);\ninsert into S values (3);\n");
    Files.writeString(dir.resolve("good.sql"), "insert into S values (4);\ninsert into S values (5);\n");
    // The same database path is used by all four runs, so rows build up: 1 and 2, then 3 with -ie,
    // then 4 and 5.
    String db = dir.resolve("db/s").toString();
    // the last statement has no ';'
    String o = run("select * from S\nshutdown\nq\n", "-d", "hsqlnosrv", "-b", db, "-c", "-f", dir.resolve("s.sql").toString());
    // The two-line statement is echoed as one line, with its line break and indent turned into one
    // space.
    assertTrue(o.contains("==> 'insert into S values (1);'"), o);
    assertTrue(o.contains("==> 'insert into S values (2)'"), o);
    assertTrue(o.contains("ID  \n1\n2\n"), o);
    // an error stops a script, unless -ie
    o = run("select * from S\nshutdown\nq\n", "-d", "hsqlnosrv", "-b", db, "-c", "-f", dir.resolve("bad.sql").toString());
    assertTrue(o.contains("Got error - break"), o);
    assertTrue(o.contains("ID  \n1\n2\nSQL>"), o);
    // -ie prints the error and goes on, so 3 is inserted.
    o = run("select * from S\nshutdown\nq\n", "-d", "hsqlnosrv", "-b", db, "-c", "-ie", "-f", dir.resolve("bad.sql").toString());
    assertTrue(o.contains("SQL message: user lacks privilege or object not found: NOPE"), o);
    assertTrue(o.contains("ID  \n1\n2\n3\n"), o);
    // a failed command at the prompt does not stop a later script
    o = run("nonsense\nread " + dir.resolve("good.sql") + "\nselect * from S\nshutdown\nq\n", "-d", "hsqlnosrv", "-b", db, "-c");
    assertFalse(o.contains("Got error - break"), o);
    assertTrue(o.contains("ID  \n1\n2\n3\n4\n5\n"), o);
  }

  /**
   * Builds one name/value pair for a JdbcSource's settings.
   */
  static ConfigProperty property(String name, String value) {
    ConfigProperty p = new ConfigProperty();
    p.setConfigPropertyName(name);
    p.setConfigPropertyValue(value);
    return p;
  }

  @Test
  void dataSourceFromResources() throws Exception {
    // Another source with a different JNDI name is listed ahead of the one the run asks for.
    JdbcSource other = new JdbcSource();
    other.setJndiName("jdbc/other");
    JdbcSource src = new JdbcSource();
    src.setJndiName("jdbc/zds");
    // The url names an HSQLDB in-memory database, so this test needs no files or server.
    src.setConfigProperty(new ConfigProperty[] {property("url", "jdbc:hsqldb:mem:zds"), property("user", "SA")});
    JdbcResource r = new JdbcResource();
    r.setDriver("org.hsqldb.jdbc.JDBCDataSource");
    r.setJdbcSource(new JdbcSource[] {other, src});
    Resources res = new Resources();
    res.setJdbcResource(new JdbcResource[] {r});
    // The resources are written to conf/resources.xml under the temp folder, which then becomes
    // zenvizo.base.
    FileUtility.WriteFile(dir.resolve("conf/resources.xml").toFile(), FileUtility.ToXml(res));
    // zenvizo.base is a JVM-wide property, so its old value is kept here and restored in finally.
    String base = System.getProperty("zenvizo.base");
    System.setProperty("zenvizo.base", dir.toString());
    try {
      // No -d or -b is given; -ds alone picks the connection, through the driver class named in
      // the resource.
      String o = run("create table D (ID INTEGER)\ninsert into D values (7)\nselect * from D\nq\n", "-ds", "jdbc/zds");
      assertTrue(o.contains("Driver org.hsqldb.jdbc.JDBCDataSource loaded\n"), o);
      assertTrue(o.contains("Connecting using DataSource...\n"), o);
      assertTrue(o.contains("ID  \n7\n"), o);
    } finally {
      if (base == null)
        System.clearProperty("zenvizo.base");
      else
        System.setProperty("zenvizo.base", base);
    }
  }
}
