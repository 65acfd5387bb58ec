/*
 * Runs a small JDBC command client, either from the console or from script files. main hands the
 * arguments to getOpts, which rewrites each option as a command string for executeSql, then
 * console feeds typed lines to executeSql until 'q' or 'quit'. executeSql dispatches on the first
 * token: setting commands update the shared driver, host, port, base, user and password fields;
 * connect builds a URL from those fields; select and backup write results; other lines are sent to
 * the database as statements. Commands that need a database first run "con" when the connected
 * flag is false. Script files are split into statements by one of three line modes and each
 * statement goes back through executeSql, with the error flag and breakOnError deciding whether to
 * stop.
 */
package zenvizo.tools;

import Zql.ZQuery;
import Zql.ZqlParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.sql.DataSource;

import zenvizo.convert.BinaryHex;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.util.FileUtility;
import zenvizo.util.StringFormatter;
import zenvizo.util.StringParser;

/**
 * This is a very little SQL client.
 * <br/><br/>
 * This tool is not a full SQL tool but it can help in command line tests
 * on Unix scripts etc... It can connect with any JDBC driver available
 * in the classpath.
 * <br/><br/>
 * Note: to stop the program, just type 'q' in the console.
 *
 * <br/><br/><b>Options:</b><br/><br/>
 * <pre>
 *  -b / -base / --base         BaseName (database name)
 *  -c                          Connect
 *  -C                          URL ('-' to build it from driver, host, port and base)
 *  -d / -driver / --driver     JdbcDriver
 *  -ds                         DataSource name from conf/resources.xml
 *  -f / -file / --file         SqlScriptFile
 *  -h / -host / --host         HostName
 *  -ie / --ignore              continue on errors
 *  -o / --oramode              statements end with ';'
 *  -m / --sybmode              statements end with 'GO'
 *  -s / --shellmode            lines are continued with '\'
 *  -p / -pass / --password     Password
 *  -P / -port / --port         PortNumber
 *  -q / --quiet
 *  -u / -user / --user         UserName
 *  -blob                       blob type used in backup
 *  -cached                     create cached tables in backup
 *  -t                          print execution time
 *  -noz                        disable table name detection
 *  -? / -help / --help
 * </pre>
 */
public class SqlLess {

  /**
   * Driver class loaded by connect when no driver command has run; the driver command overwrites
   * it with the mapped or given class name.
   */
  String driver = "org.hsqldb.jdbcDriver";  // JDBC driver name
  String host = "localhost";    // Database host
  /**
   * Zero means no port was given: setDriver fills in a keyword default only while it is still 0,
   * and the mysql URL omits the port when it is 0.
   */
  int port = 0;                 // Database port
  String user = "sa";           // Database user
  String password = "";         // Database password
  /**
   * Database name used when connect builds a URL; the base command sets it, and "base -" makes it
   * empty.
   */
  String dataBase = "ZenvizoRepository";   // database name
  /**
   * Set by the use command and passed as the catalog to getPrimaryKeys and getColumns in describe
   * and backup; null does not narrow by catalog.
   */
  String catalog = null;        // current catalog

  /**
   * URL of the last connect call, given or built.
   */
  String url;
  /**
   * The connection and JDBC objects below are shared by all commands, and each command that needs
   * one overwrites the field.
   */
  Connection conn;              // database connection
  DatabaseMetaData dbmd;
  PreparedStatement ps;         // prepared statement
  Statement st;
  ResultSet rs;
  ResultSetMetaData rsm;

  /**
   * Last non-blank console line, run again when the user types a single '.'.
   */
  String prev;                  // last request
  PrintWriter out;              // output stream (also System.out)
  boolean quiet = false;        // don't print information messages
  /**
   * Set only by a quit command; main, the script loop in executeSql and nothing else test it.
   */
  boolean exitFlag;             // execute has stop flag
  /**
   * While false, connect loads the driver class itself before connecting; setDriver and
   * setConnection set it.
   */
  boolean driverLoaded;
  /**
   * Tested by most commands before they run "con"; set after a successful connect or by
   * setConnection, cleared by disconnect.
   */
  boolean connected;
  /**
   * Set by the hsqlnosrv and h2nosrv keywords so connect builds a file URL instead of a server
   * URL.
   */
  boolean standalone;
  boolean setDataBase;
  /**
   * True only when commands come from the console; script lines starting with '$' are then
   * skipped.
   */
  boolean inConsole;            // called from console
  /**
   * Line modes for script files: oramode ends statements with ';', sybmode with a GO line, and
   * both false means shell mode with '\' continuations. The mode commands and setters keep at most
   * one of them true.
   */
  boolean oramode = true;       // statements in files end with ";"
  boolean sybmode;              // statements in files end with "GO"
  /**
   * Set by the catch blocks of executeSql and read by the script loop, which clears it before each
   * statement so it reflects only the last one.
   */
  boolean error;                // set when a command failed

  // error handling
  boolean breakOnError = true;  // stop file execution in error

  /**
   * When non-null, setDriver takes the driver class from it and connect looks up the -ds source
   * name among its JDBC sources.
   */
  JdbcResource rsc;             // JDBC resource
  /**
   * Instance created from the driver class; if it is a DataSource, connect configures it and asks
   * it for the connection instead of using DriverManager.
   */
  Object /*Driver/Datasource*/ jdbcDriver;    // JDBC Driver instance
  /**
   * Passed to setMaxRows by select; 0, the default and the value after a bare "limit", means no
   * row limit under JDBC.
   */
  int limit = 0;                // query limit
  /**
   * JNDI name given with -ds, matched against the JDBC sources of rsc by getOpts and connect.
   */
  String jdbcSource;            // local Jdbc source name
  /**
   * When non-null, select writes into this file (overwriting it) instead of out; the export
   * commands set it together with exportType and unexport clears both.
   */
  String exportFile;            // export file for select
  /**
   * One of the four constants below, or 0 for plain console output.
   */
  int exportType;               // XML, XML2, SQL, CSV
  /**
   * Column type written by backup in place of any binary type; set with -blob.
   */
  String blob = "LONGVARBINARY"; // default blob type
  /**
   * Makes backup write "create cached table" instead of "create table".
   */
  boolean cachedFlag;           // add cached in backup
  /**
   * Values for exportType; 0 is kept free for console output.
   */
  static int XML = 1;           // XML export
  static int XML2 = 2;          // XML export with CDATA sections
  static int CSV = 3;           // CSV export
  static int SQL = 4;           // SQL export

  // extra features
  boolean mesureTime;           // mesure request time
  /**
   * Set by -noz so select skips the query parser and names exported tables MY_TABLE.
   */
  boolean disableZqlParser;     // disable table name detection (for data export)

  /**
   * Constructor.
   */
  public SqlLess() {
    // Auto-flush is on so each message printed by a command reaches the console at once.
    this.out = new PrintWriter(System.out, true);
  }

  /**
   * Sends all command output to the given writer; the console prompts in console still go to
   * System.out.
   */
  public SqlLess(PrintWriter pw) {
    this.out = pw;
  }

  /* **********************************************************************
   *       main part
   * ***********************************************************************
   */

  /**
   * Main method.
   *
   * @param args   Application arguments
   */
  public final static void main(String args[]) {
    // Options run as commands immediately, so a -c or -f option connects or runs its script before
    // the console starts.
    SqlLess s = new SqlLess();
    s.getOpts(args);
    // Only a quit command, for example at the end of a -f script, sets exitFlag, so a script can
    // end the program without opening the console.
    if (s.exitFlag)
      return;
    if (!s.quiet)
      System.out.println("Welcome to SqlLess 1.0 - press '?' for help");
    // Marks console use so '$' lines in files read from the prompt are skipped, while scripts run
    // from -f in getOpts execute them.
    s.inConsole = true;
    s.console();
    // disconect
    if (s.conn != null) {
      try {
        s.conn.close();
      }
      catch (SQLException sx) {
        sx.printStackTrace();
      }
    }
  }

  /**
   * Method getOpts.
   * @param args
   */
  public void getOpts(String[] args) {
    // Options run in the order given, so "-d h2 -b test -c" loads the driver, sets the base and
    // then connects with both. An option that takes a value is only matched when a following
    // argument exists, and its handler consumes that argument with ++i; a trailing valueless
    // option is ignored.
    for (int i = 0; i < args.length; i++) {
      // get JDBC driver name
      if ((args[i].equals("-d")
          || args[i].equals("-driver")
          || args[i].equals("--driver"))
          && (i < args.length - 1)) {
        // Each option is turned into the same command a user would type, so it behaves exactly as
        // at the prompt.
        executeSql("driver " + args[++i]);
      }
      // get database host name
      else if ((args[i].equals("-h")
          || args[i].equals("-host")
          || args[i].equals("--host"))
          && (i < args.length - 1)) {
        executeSql("host " + args[++i]);
      }
      // get database port number
      else if ((args[i].equals("-P")
          || args[i].equals("-port")
          || args[i].equals("--port"))
          && (i < args.length - 1)) {
        executeSql("port " + args[++i]);
      }
      // get database name
      else if ((args[i].equals("-b")
          || args[i].equals("-base")
          || args[i].equals("--base"))
          && (i < args.length - 1)) {
        executeSql("base " + args[++i]);
      }
      // get database user
      else if ((args[i].equals("-u")
          || args[i].equals("-user")
          || args[i].equals("--user"))
          && (i < args.length - 1)) {
        executeSql("user " + args[++i]);
      }
      // get database password
      else if ((args[i].equals("-p")
          || args[i].equals("-pass")
          || args[i].equals("--password"))
          && (i < args.length - 1)) {
        executeSql("pass " + args[++i]);
      }
      // connect from host:port:name
      else if (args[i].equals("-c")) {
        // "con " has no URL token, so connect builds the URL from driver, host, port and base.
        executeSql("con ");
      }
      // connect with the given URL
      else if (args[i].equals("-C") && (i < args.length - 1)) {
        // "-C -" is turned into an empty URL, which makes connect build it, the same as -c.
        String url = args[++i];
        if ("-".equals(url))
          url = "";
        executeSql("con " + url);
      }
      // execute an SQL file
      else if ((args[i].equals("-f")
          || args[i].equals("-file")
          || args[i].equals("--file"))
          && (i < args.length - 1)) {
        executeSql("read " + args[++i]);
      }
      // quiet mode
      else if (args[i].equals("-q") || args[i].equals("--quiet"))
        quiet = true;
      // ORAMODE mode ON / OFF
      else if (args[i].equals("-o") || args[i].equals("--oramode")) {
        oramode = true;
        sybmode = false;
      } else if (args[i].equals("-m") || args[i].equals("--sybmode")) {
        oramode = false;
        sybmode = true;
      } else if (args[i].equals("-s") || args[i].equals("--shellmode")) {
        oramode = false;
        sybmode = false;
      }
      // break on error
      else if (args[i].equals("-ie") || args[i].equals("--ignore"))
        breakOnError = false;
      else if (args[i].equals("-ds") && (i < args.length - 1)) {
        try {
          // Reads resources.xml under the directory in the zenvizo.base system property, keeps the
          // first JDBC resource whose sources include this JNDI name in rsc, then the "driver"
          // command makes setDriver take the driver class from that resource.
          jdbcSource = args[++i];
          String fn = System.getProperty("zenvizo.base") + "/conf/resources.xml";
          Resources resources = (Resources) FileUtility.ReadFromXml(
              new File(fn.replace('/', File.separatorChar)));
          // The label lets the inner loop leave both loops at the first matching source.
          main:
          for (int ii = 0; ii < resources.getJdbcResource().length; ii++) {
            for (int jj = 0; jj < resources.getJdbcResource()[ii].getJdbcSource().length; jj++)
              if (resources.getJdbcResource()[ii].getJdbcSource()[jj].getJndiName().
                  equals(jdbcSource)) {
                setJdbcResource(resources.getJdbcResource()[ii]);
                break main;
              }
          }
          executeSql("driver");
        }
        catch (Exception ex) {
          // A failure to read or match the resources is printed and the remaining options still
          // run.
          ex.printStackTrace();
        }
      } else if (args[i].equals("-blob") && (i < args.length - 1))
        blob = args[++i];
      else if (args[i].equals("-cached"))
        cachedFlag = true;
      else if (args[i].equals("-t"))
        mesureTime = true;
      else if (args[i].equals("-noz"))
        disableZqlParser = true;
      // help
      else if (args[i].equals("-?")
          || args[i].equals("-help")
          || args[i].equals("--help")) {
        // Help prints the syntax and ignores every option after it.
        printCmd();
        return;
      }
    }
  }

  /**
   * Method console.
   */
  public void console() {
    // Reads until end of input or a quit word; each accepted line is run through executeSql with
    // its output on out.
    BufferedReader stdin =
        new BufferedReader(new InputStreamReader(System.in));
    try {
      String line = null;
      System.out.print("SQL> ");
      while ((line = stdin.readLine()) != null) {
        // The quit words are matched ignoring case but not trimmed, so " q" is sent to executeSql
        // as a command.
        if (line.equalsIgnoreCase("quit") || line.equalsIgnoreCase("q"))
          break;
        // re execute last command
        if (".".equals(line) && prev != null) {
          executeSql(prev);
        } else if (line.trim().length() != 0) {
          executeSql(line);
          prev = line;
          // check for exit command
          if (line.equalsIgnoreCase("quit"))
            break;
        }
        System.out.print("SQL> ");
      }
    } catch (IOException x) {
    }
  }

  /**
   * Method printCmd.
   */
  public void printCmd() {
    // Writes the syntax and command list to out, so it goes wherever setOutput or the constructor
    // directed output.
    out.println("Syntax:");
    out.println("  SqlLess -ds DataSource [-f sqlFile]");
    out.println(
        "  SqlLess [-d driver][-h host][-P port][-b database][-u user][-p password][-c][-C url][-f sqlFile]");
    out.println();
    out.println("  Command at prompt:");
    out.println(
        "  driver { hsql | hsqlnosrv | h2 | h2nosrv | mysql | posgresql | oracle | sqlserver | odbc | rmijdbc | filemaker | idb }");
    out.println("  host <hostName>");
    out.println("  port <portNumber>");
    out.println("  user <userName>");
    out.println("  pass <password>");
    out.println("  base <dataBaseName>");
    out.println("  con(nect) [url]");
    out.println("    hsql:      jdbc:hsqldb:hsql://host:port/dataBase");
    out.println("    hsqlnosrv: jdbc:hsqldb:file:dataBase");
    out.println("    h2:        jdbc:h2:tcp://host:port/dataBase");
    out.println("    h2nosrv:   jdbc:h2:dataBase");
    out.println("    mysql:     jdbc:mysql://host[:port]/dataBase");
    out.println("    posgresql: jdbc:posgresql://host[:port]/dataBase");
    out.println("    oracle:    jdbc:oracle:thin:[user/pass]@host:port:dataBase");
    out.println(
        "    sqlserver: jdbc:microsoft:sqlserver://host:port;databasename=dataBase");
    out.println("    odbc:      jdbc:odbc:dataBase[;UID=user;PWD=password]");
    out.println("    rmijdbc:   jdbc:rmi://host[:port]/jdbc:odbc:dataBase");
    out.println("    filemaker: jdbc:sequelink://host:port");
    out.println("    idb:       jdbc:idb:file.prp");
    out.println("  dis(connect)");
    out.println("  info : shows JDBC driver information");
    out.println("  show : lists tables in database");
    out.println("  describe <tableName> : describes table");
    out.println("  execute <SQLfile> : read SQL commands from a file");
    out.println("  any SQL request...");
    out.println();
    out.println("  !mkdir <dir> : create a directory");
    out.println("  !rm < file> : remove a file");
    out.println("  !mv <srcFile> <destFile> : move a file");
    out.println("  !cp <srcFile> <destFile> : copy a file");
    out.println("  q(uit)");
  }

  /* **********************************************************************
   *       execute
   * ***********************************************************************
   */

  /**
   * Method executeSql.
   * @param line
   */
  public void executeSql(String line) {
    // Start time for the "Done in" line printed when -t set mesureTime; for a read command it
    // covers the whole file.
    long t0 = System.currentTimeMillis();

    // Only one trailing ';' is removed, so "select * from t;" runs as "select * from t" while
    // "x;;" keeps one ';'.
    if (line.endsWith(";")) {
      line = line.substring(0, line.length() - 1);
    }
    // cmd is the first token and reste the text after it; most branches match cmd ignoring case.
    StringParser sp = new StringParser(line);
    String cmd = sp.nextToken();
    String reste = sp.remains();

    try {
      // shell commands
      if (cmd.startsWith("!"))
        shellCommand(line.substring(1));
      // quit
      else if (cmd.equalsIgnoreCase("quit")) {
        exitFlag = true;
        return;
      } else if (cmd.equalsIgnoreCase("quit;")) {
        exitFlag = true;
        return;
      }
      // print command
      else if (cmd.equalsIgnoreCase("?"))
        printCmd();
      // Set ORAMODE mode ON
      else if (cmd.equalsIgnoreCase("oramode")) {
        oramode = true;
        sybmode = false;
      }
      // Set SYBMODE mode ON
      else if (cmd.equalsIgnoreCase("sybmode")) {
        oramode = false;
        sybmode = true;
      }
      // Set ORAMODE mode OFF
      else if (cmd.equalsIgnoreCase("shellmode")) {
        oramode = false;
        sybmode = false;
      }
      // continue on error
      else if (cmd.equalsIgnoreCase("ignore") || cmd.equalsIgnoreCase("ignore;"))
        breakOnError = false;
      // read from file
      else if (cmd.equalsIgnoreCase("read") || cmd.equalsIgnoreCase("execute")) {
        // The command word is cut by length, 4 for read and 7 for execute, so "READ a.sql" and
        // "read a.sql" both give the file "a.sql", resolved against the working directory.
        if (cmd.equalsIgnoreCase("read"))
          line = line.substring(4).trim();
        else
          line = line.substring(7).trim();
        String file = line;
        BufferedReader in = new BufferedReader(new FileReader(file));
        StringBuffer sb = new StringBuffer();
        while ((line = in.readLine()) != null) {
          // Lines starting with '#' or '--' in the first column are comments; indented ones are
          // only dropped inside oramode and sybmode continuations after trimming.
          if (line.startsWith("#") || line.startsWith("--"))
            continue;
          // system command
          if (line.startsWith("$")) {
            if (inConsole)
              continue;
            else
              line = line.substring(1);
          }
          // Lines are gathered with one space between them until a line ends with ';'. For "insert
          // into t" then "values(1);" the statement becomes "insert into t values(1);" and
          // executeSql strips the ';'. A single line "select 1;" leaves sb empty and is used
          // unchanged. At end of file the gathered text runs without a ';'.
          if (oramode) {
            // ORAMODE mode - end with ";"
            line = line.trim();
            if (line.length() == 0)
              continue;
            while (!line.endsWith(";")) {
              if (line.length() != 0)
                sb.append(line).append(" ");
              line = in.readLine();
              if (line == null)
                break;
              line = line.trim();
              // A comment inside a statement becomes an empty line, which the length test keeps
              // out of sb.
              if (line.startsWith("#") || line.startsWith("--"))
                line = "";
            }
            if (sb.length() != 0) {
              if (line != null)
                sb.append(line);
              line = sb.toString().trim();
              sb = new StringBuffer();
            }
          } else if (sybmode) {
            // SYBMODE mode - end with "go"
            line = line.trim();
            if (line.length() == 0)
              continue;
            while (!line.equalsIgnoreCase("GO")) {
              if (line.length() != 0)
                sb.append(line).append(" ");
              line = in.readLine();
              if (line == null)
                break;
              line = line.trim();
              if (line.startsWith("#") || line.startsWith("--"))
                line = "";
            }
            if (sb.length() != 0) {
              line = sb.toString().trim();
              sb = new StringBuffer();
            }
          } else {
            // allow \ syntax and accept multiple spaces
            while (line.endsWith("\\")) {
              sb.append(line.substring(0, line.length() - 1));
              line = in.readLine();
              if (line == null)
                break;
            }
            if (sb.length() != 0) {
              if (line != null)
                sb.append(line);
              line = sb.toString();
              sb = new StringBuffer();
            }
          }
          // Each statement re-enters executeSql, so a file can itself contain read commands; error
          // is cleared first so only this statement's failure is seen below.
          if (line != null && line.trim().length() > 0) {
            if (!quiet)
              out.println("==> '" + line + "'");
            error = false;
            executeSql(line);
          }
          // stop process on error
          if (error && breakOnError) {
            System.err.println("Got error - break");
            error = false;
            break;
          }
          // A quit line in a script stops the file and, through exitFlag, the caller.
          if (exitFlag)
            break;
        }
        in.close();
      }
      // driver information
      else if (cmd.equalsIgnoreCase("driver"))
        setDriver(reste);
      // set host
      else if (cmd.equalsIgnoreCase("host"))
        host = sp.nextToken();
      else if (cmd.equalsIgnoreCase("port")) {
        try {
          // A non-numeric port is printed and the previous port is kept.
          port = Integer.parseInt(sp.nextToken());
        }
        catch (Exception exp) {
          out.println(exp.getMessage());
        }
      } else if (cmd.equalsIgnoreCase("base")) {
        // "base -" gives an empty name, which makes the sybase and sqlserver URLs omit the
        // database part.
        dataBase = sp.nextToken();
        if ("-".equals(dataBase))
          dataBase = "";
        setDataBase = true;
      } else if (cmd.equalsIgnoreCase("user")) {
        // "user -" gives an empty user, which makes connect call getConnection without
        // credentials.
        user = sp.nextToken();
        if ("-".equals(user))
          user = "";
      } else if (cmd.equalsIgnoreCase("pass")) {
        password = sp.nextToken();
        if (password.equals("-"))
          password = "";
      }
      // connect to database
      else if (cmd.equalsIgnoreCase("con") || cmd.equalsIgnoreCase("connect")) {
        // An explicit URL after con is used as given; otherwise connect builds one.
        connect(reste);
      }
      // disconnect
      else if (cmd.equalsIgnoreCase("dis") || cmd.equalsIgnoreCase("disconnect")) {
        // Only disconnect clears connected, so the next command that needs the database reconnects
        // with "con".
        if (conn != null) {
          conn.close();
          conn = null;
          connected = false;
          out.println("disconnected...");
        } else
          out.println("Not connected...");
      }
      // catalog
      else if (cmd.equalsIgnoreCase("catalog")) {
        if (!connected) {
          executeSql("con");
        }
        // getCatalogs puts the catalog name in column 1.
        dbmd = conn.getMetaData();
        rs = dbmd.getCatalogs();
        while (rs.next())
          out.println(rs.getString(1));
        rs.close();
      }
      // list tables
      else if (cmd.equalsIgnoreCase("show")) {
        // An optional schema token narrows the list; each line prints column 4, TABLE_TYPE, then
        // column 3, TABLE_NAME, of getTables.
        if (!connected)
          executeSql("con");
        String schema = null;
        if (sp.hasMoreTokens())
          schema = sp.nextToken();
        dbmd = conn.getMetaData();
        rs = dbmd.getTables(null, schema, null, null);
        rsm = rs.getMetaData();
        while (rs.next())
          out.println(rs.getString(4) + " " + rs.getString(3));
        rs.close();
      }
      // schema
      else if (cmd.equalsIgnoreCase("schema")) {
        if (!connected) {
          executeSql("con");
        }
        dbmd = conn.getMetaData();
        // getSchemas puts the schema name in column 1.
        rs = dbmd.getSchemas();
        while (rs.next()) {
          out.println(rs.getString(1));
        }
        rs.close();
      }
      // types
      else if (cmd.equalsIgnoreCase("types")
          || cmd.equalsIgnoreCase("types;")) {
        if (!connected)
          executeSql("con");
        // Prints TYPE_NAME, DATA_TYPE, PRECISION and CREATE_PARAMS, columns 1, 2, 3 and 6 of
        // getTypeInfo, in fixed-width cells.
        dbmd = conn.getMetaData();
        rs = dbmd.getTypeInfo();
        rsm = rs.getMetaData();
        out.print(StringFormatter.printf(rsm.getColumnName(1), "%-30s"));
        out.print(StringFormatter.printf(rsm.getColumnName(2), "%4s"));
        out.print(" ");
        out.print(StringFormatter.printf(rsm.getColumnName(3), "%10s"));
        out.print(" ");
        out.println(rsm.getColumnName(6));
        while (rs.next()) {
          out.print(StringFormatter.printf(rs.getString(1), "%-30s"));
          out.print(StringFormatter.printf(rs.getString(2), "%4s"));
          out.print(" ");
          out.print(StringFormatter.printf(rs.getString(3), "%10s"));
          out.print(" ");
          String s = rs.getString(6);
          // CREATE_PARAMS is null for types without parameters and is printed as a blank cell.
          if (s == null)
            s = "";
          out.println(StringFormatter.printf(s, "%10s"));
        }
        rs.close();
      }
      // CSV
      else if (cmd.equalsIgnoreCase("csv")) {
        if (!connected)
          executeSql("con");
        // Writes every column of getTypeInfo, header first, with ';' between cells and nulls as
        // empty cells.
        dbmd = conn.getMetaData();
        rs = dbmd.getTypeInfo();
        rsm = rs.getMetaData();
        int max = rsm.getColumnCount();
        for (int i = 0; i < max; i++) {
          if (i > 0)
            out.print(";");
          out.print(rsm.getColumnName(i + 1));
        }
        out.println();
        while (rs.next()) {
          for (int i = 0; i < max; i++) {
            if (i > 0)
              out.print(";");
            String s = rs.getString(i + 1);
            if (s == null)
              s = "";
            out.print(s);
          }
          out.println();
        }
        rs.close();
      }
      // describe command
      else if (cmd.equalsIgnoreCase("describe")) {
        if (!connected)
          executeSql("con");
        // Accepts both "describe T" and "describe table T".
        String p = sp.nextToken();
        if (p.equals("table"))
          p = sp.nextToken();
        dbmd = conn.getMetaData();
        // Maps COLUMN_NAME (column 4) to KEY_SEQ (column 5) of getPrimaryKeys; only whether a
        // column is present is used for the PK cell.
        HashMap pk = new HashMap();
        rs = dbmd.getPrimaryKeys(catalog, null, p);
        while (rs.next())
          pk.put(rs.getString(4), rs.getString(5));
        rs.close();

        // Reads COLUMN_NAME, TYPE_NAME, COLUMN_SIZE, DECIMAL_DIGITS and NULLABLE, columns 4, 6, 7,
        // 9 and 11 of getColumns.
        rs = dbmd.getColumns(catalog, null, p, null);
        out.println("Field                Type                Null   PK");
        // no result - try with lowercase
        if (!rs.next()) {
          rs.close();
          rs = dbmd.getColumns(catalog, null, p.toLowerCase(), null);
          rs.next();
        }
        do {
          String cn = rs.getString(4);
          String ct = rs.getString(6);
          String cs = rs.getString(7);
          String cp = rs.getString(9);
          String cnull = rs.getString(11);
          String key;
          if (pk.get(cn) != null)
            key = "YES";
          else
            key = "NO";
          out.print(StringFormatter.printf(cn, "%-20s"));
          out.print(" ");
          // A size gives "VARCHAR(20)"; nonzero decimal digits are added as "DECIMAL(10,2)"; a
          // null size leaves the bare type name.
          if (cs != null) {
            ct = ct + "(" + cs;
            if (cp != null && !"0".equals(cp))
              ct += "," + cp;
            ct += ")";
          }
          out.print(StringFormatter.printf(ct, "%-20s"));
          out.print(" ");
          // NULLABLE "0" is columnNoNulls, printed as NO; any other value prints YES.
          out.print("0".equals(cnull) ? "NO " : "YES");
          out.println("   " + key);
        }
        while (rs.next());
        rs.close();
      }
      // select command
      else if (cmd.equalsIgnoreCase("select")) {
        // The full line goes to select, so the query text keeps its case and spacing.
        select(line);
      }
      // backup command
      else if (cmd.equalsIgnoreCase("backup")) {
        backup(reste);
      }
      // extract command (SQL)
      else if (cmd.equalsIgnoreCase("exportsql")) {
        // The export commands only record the format and file; the next select writes there.
        exportType = SQL;
        exportFile = sp.nextToken();
      }
      // unextract
      else if (cmd.equalsIgnoreCase("unexport")) {
        exportType = 0;
        exportFile = null;
      }
      // extract command (XML)
      else if (cmd.equalsIgnoreCase("exportxml")) {
        exportType = XML;
        exportFile = sp.nextToken();
      }
      // extract command (XML with CDATA sections)
      else if (cmd.equalsIgnoreCase("exportxml2")) {
        exportType = XML2;
        exportFile = sp.nextToken();
      }
      // extract command (CSV)
      else if (cmd.equalsIgnoreCase("exportcsv")) {
        exportType = CSV;
        exportFile = sp.nextToken();
      }
      // info command
      else if (cmd.equalsIgnoreCase("info") || cmd.equalsIgnoreCase("info;")) {
        if (!connected)
          executeSql("con");
        // Prints product and driver details from the metadata and the current auto-commit state.
        DatabaseMetaData dbmd = conn.getMetaData();
        out.println("DatabaseProductName=" + dbmd.getDatabaseProductName());
        out.println("DatabaseProductVersion=" +
            dbmd.getDatabaseProductVersion());
        out.println();
        out.println("Driver=" + driver);
        out.println("DriverName=" + dbmd.getDriverName());
        out.println("DriverVersion=" + dbmd.getDriverVersion());
        out.println("DriverMajorVersion=" + dbmd.getDriverMajorVersion());
        out.println("DriverMinorVersion=" + dbmd.getDriverMinorVersion());
        out.println("readOnly=" + dbmd.isReadOnly());
        out.println("Keywords=" + dbmd.getSQLKeywords());
        out.println("AutoCommit=" + conn.getAutoCommit());
      }
      // alter command
      else if (cmd.equalsIgnoreCase("alter")) {
        if (!connected)
          executeSql("con");
        // execute returns true when the statement produced a result set; the commit runs only when
        // auto-commit is off, so changes are kept either way.
        ps = conn.prepareStatement(line);
        boolean ret;
        try {
          ret = ps.execute();
          if (!conn.getAutoCommit())
            conn.commit();
        } finally {
          ps.close();
        }
        if (!quiet)
          out.println("Done. Return=" + ret);
      }
      // update command
      else if (cmd.equalsIgnoreCase("update")) {
        if (!connected)
          executeSql("con");
        // executeUpdate returns the affected row count printed as Return.
        ps = conn.prepareStatement(line);
        int ret;
        try {
          ret = ps.executeUpdate();
          if (!conn.getAutoCommit())
            conn.commit();
        } finally {
          ps.close();
        }
        if (!quiet)
          out.println("Done. Return=" + ret);
      }
      // use command
      else if (cmd.equalsIgnoreCase("use")) {
        if (!connected)
          executeSql("con");
        // The catalog token is stored before the statement runs, so describe and backup use it
        // even if the use statement fails.
        catalog = sp.nextToken();
        ps = conn.prepareStatement(line);
        int ret;
        try {
          ret = ps.executeUpdate();
          if (!conn.getAutoCommit())
            conn.commit();
        } finally {
          ps.close();
        }
        if (!quiet)
          out.println("Done. Return=" + ret);
      }
      // set query limit
      else if (cmd.equalsIgnoreCase("limit")) {
        // "limit" with no number resets to 0, no limit; a non-number throws and is reported by the
        // catch below.
        if (sp.hasMoreTokens())
          limit = Integer.parseInt(sp.nextToken());
        else
          limit = 0;
      }
      // other command (delete)
      else if (cmd.length() > 0) {
        // Any other command word is sent unchanged as a plain statement, for example insert,
        // delete or create, and its update count is printed.
        if (!connected)
          executeSql("con");
        st = conn.createStatement();
        int ret;
        try {
          ret = st.executeUpdate(line);
          if (!conn.getAutoCommit())
            conn.commit();
        } finally {
          st.close();
        }
        if (!quiet)
          out.println("Done. Return=" + ret);
      }
    } catch (SQLException s) {
      out.println("SQL error  : " + s.getErrorCode());
      out.println("SQL state  : " + s.getSQLState());
      out.println("SQL message: " + s.getMessage());
      out.println("SQL message: " + s.toString());
      out.println("SQL cmd: [" + line + "]");
      error = true;
    } catch (Exception e) {
      e.printStackTrace(out);
      error = true;
    }
    if (mesureTime)
      out.println("Done in " + (System.currentTimeMillis() - t0) + " ms.");
  }

  /**
   * Method toString.
   * @param o Object
   * @return String
   */
  private String toString(Object o) {
    // For XML, characters below space become "#<code>;": a tab (9) gives "#9;" and a newline
    // "#10;". In XML (not in the CDATA sections of XML2) '&', '<' and '>' become entities. Other
    // characters are kept.
    if (exportType == XML || exportType == XML2) {
      // Only String values have their characters rewritten; numbers, dates and other objects keep
      // their toString text even in XML.
      if (o instanceof String) {
        // replace control chars
        String s = (String) o;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
          int c = s.charAt(i);
          if (c < ' ')
            sb.append("#" + c + ";");
          else if (exportType == XML && c == '&')
            sb.append("&amp;");
          else if (exportType == XML && c == '<')
            sb.append("&lt;");
          else if (exportType == XML && c == '>')
            sb.append("&gt;");
          else
            sb.append(s.charAt(i));
        }
        return sb.toString();
      }
      return o.toString();
    }
    // add quote for SQL export
    else if (exportType == SQL)
      return addQuote(o.toString());
    // double quotes for CSV export, whose values stand between quotes
    else if (exportType == CSV)
      return o.toString().replace("\"", "\"\"");
    // Console output shows the value's toString text unchanged.
    return o.toString();
  }

  /**
   * Method addQuote.
   * @param s
   * @return String
   */
  private String addQuote(String s) {
    // Null and quote-free strings are returned as they are; otherwise each quote is doubled, so
    // O'Neil becomes O''Neil.
    if (s == null || s.indexOf("'") == -1)
      return s;
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == '\'')
        sb.append("''");
      else
        sb.append(s.charAt(i));
    }
    return sb.toString();
  }

  /* **********************************************************************
   *       setter methods
   * ***********************************************************************
   */

  /**
   * Method setQuiet.
   * @param b boolean
   */
  public void setQuiet(boolean b) {
    quiet = b;
  }

  /**
   * Method setBreakOnError.
   * @param b boolean
   */
  public void setBreakOnError(boolean b) {
    breakOnError = b;
  }

  /**
   * Method setOramode.
   * @param b boolean
   */
  public void setOramode(boolean b) {
    // Turning oramode off leaves sybmode as it is, so both false selects shell mode.
    oramode = b;
    if (oramode)
      sybmode = false;
  }

  /**
   * Method setSybmode.
   * @param b boolean
   */
  public void setSybmode(boolean b) {
    // Turning sybmode on clears oramode so only one ending rule applies.
    sybmode = b;
    if (sybmode)
      oramode = false;
  }

  /**
   * Method setConnection.
   * @param c Connection
   */
  public void setConnection(Connection c) {
    // Marks the driver as loaded and the connection as open, so commands use this connection
    // without running "con" and disconnect closes it.
    driverLoaded = true;
    connected = true;
    conn = c;
  }

  /**
   * Method getConnection.
   * @return Connection
   */
  public Connection getConnection() {
    // Runs "con" first when no connection is open, so the fields must already describe the
    // database.
    if (!connected) {
      executeSql("con");
    }
    return conn;
  }

  /**
   * Method setOutput.
   * @param pw PrintWriter
   */
  public void setOutput(PrintWriter pw) {
    // Later command output goes to this writer; select swaps it only while writing an export file.
    out = pw;
  }

  /**
   * Method setJdbcResource.
   * @param s JdbcResource
   */
  public void setJdbcResource(JdbcResource s) {
    // Makes later setDriver and connect calls use this resource's driver class and JDBC sources.
    rsc = s;
  }

  /**
   * Method shellCommand.
   * @param line
   */
  private void shellCommand(String line) {
    try {
      // Tokens are split on whitespace by StringParser; an unknown command word does nothing.
      StringParser sp = new StringParser(line);
      String cmd = sp.nextToken();
      // MKDIR
      if ("mkdir".equals(cmd)) {
        File dir = new File(sp.nextToken());
        dir.mkdirs();
      }
      // MV
      else if ("mv".equals(cmd)) {
        File file = new File(sp.nextToken());
        // The first token is the source and the second the new name.
        file.renameTo(new File(sp.nextToken()));
      }
      // RM
      else if ("rm".equals(cmd)) {
        File file = new File(sp.nextToken());
        file.delete();
      }
      // CP
      else if ("cp".equals(cmd)) {
        File src = new File(sp.nextToken());
        File dest = new File(sp.nextToken());
        FileUtility.CopyFile(src, dest);
      }
    } catch (Exception exp) {
      // Only exceptions, such as a missing token, are reported, on stderr.
      System.err.println("Error in cmd " + line + " (" + exp.getMessage() + ")");
    }
  }

  /**
   * Method setHost.
   * @param s String
   */
  public void setHost(String s) {
    host = s;
  }

  /**
   * Method setPort.
   * @param s int
   */
  public void setPort(int s) {
    port = s;
  }

  /**
   * Method setUser.
   * @param s String
   */
  public void setUser(String s) {
    user = s;
  }

  /**
   * Method setDataBase.
   * @param s String
   */
  public void setDataBase(String s) {
    dataBase = s;
  }

  /**
   * Method setPassword.
   * @param s String
   */
  public void setPassword(String s) {
    password = s;
  }

  /* **********************************************************************
   *       DRIVER
   * ***********************************************************************
   */

  /**
   * Method setDriver.
   * @param line String
   */
  public void setDriver(String line) throws Exception {
    // With a resource set, the line is ignored and its driver class is used. Otherwise a known
    // keyword maps to a driver class and an unknown token is used as the class name, so "driver
    // com.example.Driver" loads that class.
    StringParser sp = new StringParser(line);
    String p;
    if (rsc != null) {
      p = rsc.getDriver();
    } else {
      p = sp.nextToken();
      if (p.equals("hsql")) {
        p = "org.hsqldb.jdbcDriver";
        // The default port applies only while port is still 0, so "port 9001" before "driver hsql"
        // keeps 9001.
        if (port == 0)
          port = 4002;
        if (user == null)
          user = "sa";
        if (password == null)
          password = "";
      } else if (p.equals("hsqlnosrv")) {
        p = "org.hsqldb.jdbcDriver";
        // A standalone keyword makes connect build a file URL under zenvizo.base instead of a host
        // and port URL.
        standalone = true;
        if (user == null)
          user = "sa";
        if (password == null)
          password = "";
      } else if (p.equals("h2")) {
        p = "org.h2.Driver";
        if (port == 0)
          port = 4002;
        if (user == null)
          user = "sa";
        if (password == null)
          password = "";
      } else if (p.equals("h2nosrv")) {
        p = "org.h2.Driver";
        standalone = true;
        if (user == null)
          user = "sa";
        if (password == null)
          password = "";
      } else if (p.equals("mysql")) {
        p = "org.gjt.mm.mysql.Driver";
        if (user == null)
          user = "";
      } else if (p.equals("odbc"))
        p = "sun.jdbc.odbc.JdbcOdbcDriver";
      else if (p.equals("rmijdbc"))
        p = "org.objectweb.rmijdbc.Driver";
      else if (p.equals("oracle")) {
        p = "oracle.jdbc.driver.OracleDriver";
        if (port == 0)
          port = 1521;
        if (user == null)
          user = "scott";
        if (password == null)
          password = "tiger";
      } else if (p.equals("sybase")) {
        p = "com.sybase.jdbc3.jdbc.SybDriver";
        if (port == 0)
          port = 5000;
        if (user == null)
          user = "sa";
        if (password == null)
          password = "";
      } else if (p.equals("sqlserver")) {
        p = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
        if (port == 0)
          port = 1433;
      } else if (p.equals("filemaker")) {
        p = "com.ddtek.jdbc.sequelink.SequeLinkDriver";
        if (port == 0)
          port = 2399;
      } else if (p.equals("idb")) {
        p = "com.lutris.instantdb.jdbc.idbDriver";
      } else if (p.equals("postgresql")) {
        p = "org.postgresql.Driver";
      }
    }
    try {
      // The driver name is stored before loading, so a failed load still changes the class connect
      // later checks.
      driver = p;
      // Creating the instance loads the class, and JDBC drivers register with DriverManager when
      // loaded; the instance is kept so connect can check for a DataSource.
      jdbcDriver = Class.forName(driver).newInstance();
      out.println("Driver " + driver + " loaded");
      driverLoaded = true;
    } catch (Exception exp) {
      // A load failure only prints its message, so executeSql does not set error and a script
      // continues.
      out.println(exp.getMessage());
    }
  }

  /* **********************************************************************
   *       CONNECTION
   * ***********************************************************************
   */

  /**
   * Method connect.
   * @throws Exception
   */
  public void connect() throws Exception {
    // Builds the URL from the fields, the same as "con" with no argument.
    connect(null);
  }

  /**
   * Method connect.
   * @param line String
   */
  public void connect(String line) throws Exception {
    if (line == null) {
      // An absent line becomes empty so the parser finds no URL token and the URL is built.
      line = "";
    }
    StringParser sp = new StringParser(line);
    // Without an earlier driver command, the class in the driver field is loaded here.
    if (!driverLoaded) {
      try {
        jdbcDriver = Class.forName(driver).newInstance();
        out.println("Driver " + driver + " loaded");
        driverLoaded = true;
      } catch (Exception exp) {
        out.println(exp.getMessage());
      }
    }
    // JDBC 2.0 DataSource
    if (jdbcDriver instanceof DataSource) {
      // Only a JDBC source whose JNDI name equals the -ds name is used: its config properties are
      // applied to the DataSource before getConnection, and the host, port and URL fields are
      // ignored. With no matching source the method returns and connected stays false.
      for (int ii = 0; ii < rsc.getJdbcSource().length; ii++) {
        if (rsc.getJdbcSource()[ii].getJndiName().equals(jdbcSource)) {
          ConfigProperty[] cp = rsc.getJdbcSource()[ii].getConfigProperty();
          ConfigProperty.configure(jdbcDriver, cp);
          out.println("Connecting using DataSource...");
          conn = ((DataSource) jdbcDriver).getConnection();
          connected = true;
          return;
        }
      }
      return;
    }
    // build URL
    String p = "";
    if (sp.hasMoreTokens())
      p = sp.nextToken();
    // With no URL given, one is built from the driver class; a class not listed below leaves the
    // URL empty.
    if (p.equals("")) {
      if (driver.equals("org.hsqldb.jdbcDriver")) {
        if (standalone) {
          File db = new File(dataBase);
          // A relative base name is placed under <zenvizo.base>/db/hsql/; base "test" gives
          // jdbc:hsqldb:file:<zenvizo.base>/db/hsql/test. An absolute path is used as given.
          if (!db.isAbsolute()) {
            StringBuffer sb = new StringBuffer(
                System.getProperty("zenvizo.base"));
            sb.append(File.separatorChar).append("db");
            sb.append(File.separatorChar).append("hsql");
            sb.append(File.separatorChar).append(dataBase);
            p = "jdbc:hsqldb:file:" + sb.toString();
          } else {
            p = "jdbc:hsqldb:file:" + dataBase;
          }
        } else
          p = "jdbc:hsqldb:hsql://" + host + ":" + port + "/" + dataBase;
      } else if (driver.equals("org.h2.Driver")) {
        if (standalone) {
          // check absolute PATH
          File db = new File(dataBase);
          // Same rule as hsql, but under <zenvizo.base>/db/h2/.
          if (!db.isAbsolute()) {
            StringBuffer sb = new StringBuffer(
                System.getProperty("zenvizo.base"));
            sb.append(File.separatorChar).append("db");
            sb.append(File.separatorChar).append("h2");
            sb.append(File.separatorChar).append(dataBase);
            p = "jdbc:h2:file:" + sb.toString();
          } else {
            p = "jdbc:h2:file:" + dataBase;
          }
        } else
          p = "jdbc:h2:tcp://" + host + ":" + port + "/" + dataBase;
      } else if (driver.indexOf("mysql") >= 0) {
        if (port == 0)
          p = "jdbc:mysql://" + host + "/" + dataBase;
        else
          p = "jdbc:mysql://" + host + ":" + port + "/" + dataBase;
      } else if (driver.equals("com.lutris.instantdb.jdbc.idbDriver")) {
        p = "jdbc:idb:/work/zenvizo/compile/0100/repository/db/idb/zenvizo.prp";
      } else if (driver.equals("sun.jdbc.odbc.JdbcOdbcDriver")) {
        // The ODBC URL carries user and password itself, which is why it is opened below without
        // separate credentials.
        p = "jdbc:odbc:" + dataBase + ";UID=" + user + ";PWD=" + password;
      } else if (driver.equals("org.objectweb.rmijdbc.Driver")) {
        p = "jdbc:rmi://" + host + ":" + port + "/jdbc:odbc:" + dataBase;
      } else if (driver.indexOf("oracle") >= 0) {
        // An empty user puts fixed credentials into the thin URL; otherwise the URL has none and
        // user and password are passed to getConnection.
        if (user.length() == 0) {
          p = "jdbc:oracle:thin:scott/tiger@" + host + ":" + port + ":" +
              dataBase;
        } else {
          p = "jdbc:oracle:thin:@" + host + ":" + port + ":" + dataBase;
        }
      } else if (driver.indexOf("sybase") >= 0) {
        // An empty or null base gives a URL without the database part; the two SQL Server branches
        // below do the same.
        if (dataBase == null || (dataBase.length() == 0)) {
          p = "jdbc:sybase:Tds:" + host + ":" + port;
        } else {
          p = "jdbc:sybase:Tds:" + host + ":" + port + "/" + dataBase;
        }
      } else if (driver.equals("com.microsoft.jdbc.sqlserver.SQLServerDriver")) {
        if (dataBase == null || (dataBase.length() == 0)) {
          p = "jdbc:microsoft:sqlserver://" + host + ":" + port;
        } else {
          p = "jdbc:microsoft:sqlserver://" + host + ":" + port +
              ";databasename=" + dataBase;
        }
      } else if (driver.equals("com.microsoft.sqlserver.jdbc.SQLServerDriver")) {
        if (dataBase == null || (dataBase.length() == 0)) {
          p = "jdbc:sqlserver://" + host + ":" + port;
        } else {
          p = "jdbc:sqlserver://" + host + ":" + port + ";databasename=" +
              dataBase;
        }
      } else if (driver.equals("com.ddtek.jdbc.sequelink.SequeLinkDriver")) {
        //jdbc:sequelink://<host>[:<port>][;<property=value>]
        p = "jdbc:sequelink://" + host + ":" + port;
      } else if (driver.equals("org.postgresql.Driver")) {
        p = "jdbc:postgresql://" + host + ":" + port + "/" + dataBase;
      }
    }
    // Stored so the last URL used stays available in the field.
    url = p;
    // connect to the database
    out.println("Connecting using " + url + " with user [" + user + "] and pass ["
        + (password == null || password.length() == 0 ? password : "****") + "]...");
    // Closes any earlier connection first, so "con" also reconnects.
    if (conn != null)
      conn.close();
    // An empty user or an ODBC URL uses the URL alone; everything else passes user and password.
    if (user == null || (user.length() == 0) || url.startsWith("jdbc:odbc:")) {
      conn = DriverManager.getConnection(url);
    } else {
      conn = DriverManager.getConnection(url, user, password);
    }
    // Reached only after getConnection returns; its exceptions go up to executeSql, which prints
    // them and sets error.
    connected = true;
  }

  /* **********************************************************************
   *       SELECT
   * ***********************************************************************
   */

  /**
   * Method select.
   * @param line String
   */
  public void select(String line) throws Exception {
    if (!connected)
      executeSql("con");

    // find table name
    StringBuffer sb = new StringBuffer();
    try {
      String l = line;
      // The parser reads a ';'-terminated statement, and executeSql has usually stripped the ';',
      // so it is added back.
      if (!l.endsWith(";"))
        l += ";";
      // The FROM tables are joined with '_', so "select * from a, b" gives a_b; this name is used
      // only in SQL export.
      if (!disableZqlParser) {
        ZqlParser zqlParser = new ZqlParser();
        zqlParser.initParser(new ByteArrayInputStream(l.getBytes()));
        ZQuery zquery = (ZQuery) zqlParser.readStatement();
        Vector tables = zquery.getFrom();
        Enumeration en = tables.elements();
        while (en.hasMoreElements()) {
          if (sb.length() > 0)
            sb.append("_");
          sb.append(en.nextElement());
        }
      }
    } catch (Exception e) {
      // Parse failures are printed to stderr and the query still runs, under the name MY_TABLE.
      System.err.println("Error SQL parse: " + e.getMessage());
    }
    String tableName = sb.toString();
    if (tableName.length() == 0)
      tableName = "MY_TABLE";
    // execute query
    ps = conn.prepareStatement(line);
    // limit 0 asks for all rows.
    ps.setMaxRows(limit);
    rs = ps.executeQuery();
    rsm = rs.getMetaData();

    FileOutputStream fos = null;
    // out is swapped for the export file and restored after the rows are written, so messages keep
    // their destination.
    PrintWriter oldout = this.out;
    if (exportFile != null) {
      // Opened without append, so each select overwrites the export file.
      fos = new FileOutputStream(exportFile, false);
      out = new PrintWriter(fos, true);
    }

    // print header
    if (exportType == XML || exportType == XML2)
      out.println("<sql request=\"" + line.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\">");
    else if (exportType == SQL) {
      // The table layout is written as '#' comment lines, such as "#     ID INTEGER(11),",
      // followed by one insert per row.
      out.println("#");
      out.println("# " + line);
      out.println("#");
      out.println("# create table " + tableName + " (");
      for (int i = 0; i < rsm.getColumnCount(); i++) {
        out.print("#     ");
        out.print(rsm.getColumnName(i + 1));
        out.print(" ");
        out.print(rsm.getColumnTypeName(i + 1));
        out.print("(");
        out.print(rsm.getColumnDisplaySize(i + 1));
        out.print(")");
        if (i < rsm.getColumnCount() - 1)
          out.println(",");
        else
          out.println();
      }
      out.println("# );");
      out.println();
    } else {
      // Console headers separate column names with two spaces; CSV puts the whole header inside
      // one pair of quotes with commas, as "ID,NAME".
      if (exportType == CSV)
        out.print("\"");
      for (int i = 0; i < rsm.getColumnCount(); i++) {
        out.print(rsm.getColumnName(i + 1));
        if (exportType == CSV && i < rsm.getColumnCount() - 1)
          out.print(",");
        else
          out.print("  ");
      }
      if (exportType == CSV)
        out.print("\"");
      out.println();
    }

    // data
    int num = 0;
    while (rs.next()) {
      if (exportType == XML || exportType == XML2) {
        // XML rows carry a number attribute counting from 1.
        out.println("  <row number=\"" + (++num) + "\">");
      } else if (exportType == SQL)
        out.print("insert into " + tableName + " values(");

      for (int i = 0; i < rsm.getColumnCount(); i++) {
        if (exportType == XML || exportType == XML2)
          out.print("    <" + rsm.getColumnName(i + 1));

        Object o = rs.getObject(i + 1);
        // A null becomes a self-closing element in XML, nothing in CSV, and the unquoted word null
        // on the console and in SQL inserts.
        if (o == null) {
          if (exportType == XML || exportType == XML2)
            out.println("/>");
          else if (exportType == CSV)
            out.print("");
          else
            out.print("null");
        } else {
          // Binary values are written as text by BinaryHex.convert, inside quotes for CSV and SQL.
          if (o instanceof byte[]) {
            // BYTE
            if (exportType == XML || exportType == XML2) {
              out.print(" type=\"byte[]\"");
              out.print(">");
            } else if (exportType == CSV)
              out.print("\"");
            else if (exportType == SQL)
              out.print("'");
            // <![CDATA[ ]]>
            if (exportType == XML2)
              out.print("<![CDATA[");
            out.print(BinaryHex.convert((byte[]) o));
            if (exportType == XML2)
              out.print("]]>");
            if (exportType == XML || exportType == XML2)
              out.println("</" + rsm.getColumnName(i + 1) + ">");
            else if (exportType == CSV)
              out.print("\"");
            else if (exportType == SQL)
              out.print("'");
          } else if (o instanceof BufferedReader) {
            // Clob
            StringBuffer buf = new StringBuffer();
            String text = null;
            BufferedReader in = (BufferedReader) o;
            while ( (text = in.readLine()) != null) {
              buf.append(text);
              buf.append(System.getProperty("line.separator"));
            }
            in.close();

            if (exportType == XML || exportType == XML2) {
              out.print(" type=\"java.lang.String\"");
              out.print(">");
            } else if (exportType == CSV)
              out.print("\"");
            else if (exportType == SQL)
              out.print("'");
            out.print(buf.toString());
            if (exportType == XML || exportType == XML2)
              out.println("</" + rsm.getColumnName(i + 1) + ">");
            else if (exportType == CSV)
              out.print("\"");
            else if (exportType == SQL)
              out.print("'");
          } else {
            // Other
            if (exportType == XML || exportType == XML2) {
              // The three package prefixes are each 10 characters long, so java.lang.Integer
              // becomes Integer and java.math.BigDecimal becomes BigDecimal; classes from other
              // packages keep their full name.
              String t = o.getClass().getName();
              if (t.startsWith("java.lang.")) {
                t = t.substring(10);
              } else if (t.startsWith("java.util.")) {
                t = t.substring(10);
              } else if (t.startsWith("java.math.")) {
                t = t.substring(10);
              }
              out.print(" type=\"" + t + "\"");
              out.print(">");
            } else if (exportType == CSV)
              out.print("\"");
            else if (exportType == SQL)
              out.print("'");
            // <![CDATA[ ]]>
            if (exportType == XML2)
              out.print("<![CDATA[");
            // Oracle ROWID
            if ("oracle.sql.ROWID".equals(o.getClass().getName())) {
              // The row id class is reached by reflection and its stringValue method gives the
              // text, so the code compiles without that driver.
              Method m = o.getClass().getDeclaredMethod(
                  "stringValue", (java.lang.Class[]) null);
              out.print((String) m.invoke(o, (java.lang.Object[]) null));
            } else
              out.print(toString(o));
            if (exportType == XML2)
              out.print("]]>");

            if (exportType == XML || exportType == XML2)
              out.println("</" + rsm.getColumnName(i + 1) + ">");
            else if (exportType == CSV)
              out.print("\"");
            else if (exportType == SQL)
              out.print("'");
          }
        }
        // Console cells are separated by " - ", CSV and SQL cells by ','; XML elements need no
        // separator.
        if (exportFile == null && (i < rsm.getColumnCount() - 1))
          out.print(" - ");
        else if ( (exportType == CSV || exportType == SQL) &&
            (i < rsm.getColumnCount() - 1))
          out.print(",");
      }
      // Each XML row is closed and each SQL insert ends with ");".
      if (exportType == XML || exportType == XML2)
        out.print("  </row>");
      else if (exportType == SQL)
        out.print(");");
      out.println();
    }
    rs.close();
    ps.close();
    // The root element is closed after all rows.
    if (exportType == XML || exportType == XML2)
      out.println("</sql>");
    if (exportFile != null) {
      // Closing the writer closes the export file; exportFile and exportType stay set, so the next
      // select overwrites the same file until unexport.
      out.close();
      out = oldout;
    }
  }

  /* **********************************************************************
   *       BACKUP
   * ***********************************************************************
   */

  /**
   * Method backup.
   * @param line String
   */
  public void backup(String line) throws Exception {
    // Arguments are the output file and an optional filter; only table names containing the filter
    // text, case-sensitive, are dumped.
    StringParser sp = new StringParser(line);
    if (!connected)
      executeSql("con");

    // Output file
    String fileName = sp.nextToken();
    String filter = null;
    if (sp.hasMoreTokens())
      filter = sp.nextToken();
    // The output file is overwritten.
    FileOutputStream fos = new FileOutputStream(fileName, false);
    PrintWriter pw = new PrintWriter(fos, true);
    try {

    // Find tables and views
    dbmd = conn.getMetaData();
    // Views are listed with tables and are recreated as tables holding their rows.
    String types[] = {
        "TABLE", "VIEW"};
    rs = dbmd.getTables(null, null, null, types);
    rsm = rs.getMetaData();

    ArrayList list = new ArrayList();
    while (rs.next()) {
      String s = rs.getString(3);
      if (filter != null) {
        // For example, filter USR keeps APP_USR and drops ORDERS.
        if (s.indexOf(filter) == -1)
          continue;
      }
      list.add(s);
    }
    rs.close();

    // Dump schema
    for (int i = 0; i < list.size(); i++) {
      // Progress goes to stderr so it stays apart from the dump file.
      System.err.println("Table " + list.get(i));
      // Each table is dropped before it is created, so the dump can be loaded into a database that
      // already has it.
      pw.println("drop table if exists " + list.get(i) + ";");
      pw.print("create");
      if (cachedFlag)
        pw.print(" cached");
      pw.print(" table " + list.get(i) + " (");
      // columns
      rs = dbmd.getColumns(catalog, null, (String) list.get(i), null);
      int col = 0;
      // no result - try with lowercase
      if (!rs.next()) {
        rs.close();
        rs = dbmd.getColumns(catalog, null, ((String) list.get(i)).toLowerCase(), null);
        rs.next();
      }
      do {
        if (col > 0)
          pw.print(", ");
        String name = rs.getString(4);
        String type = rs.getString(6);
        // Binary column types are replaced by the blob option (LONGVARBINARY by default) so the
        // create statement uses one binary type.
        if (type.equalsIgnoreCase("LONGVARBINARY") || // HSQL 2.0
            type.equalsIgnoreCase("BLOB") ||
            type.equalsIgnoreCase("LONGBLOB") || // MySQL
            type.equalsIgnoreCase("LONG RAW") || // Oracle
            type.equalsIgnoreCase("BYTEA") || // PostgreSQL
            type.equalsIgnoreCase("IMAGE") // SQLServer
            )
          type = blob;
        String size = rs.getString(7);
        String precision = rs.getString(9);
        pw.print(name + " " + type);
        if (size != null) {
          pw.print("(" + size);
          if (precision != null && !"0".equals(precision))
            pw.print("," + precision);
          pw.print(")");
        }
        col++;
      }
      while (rs.next());
      rs.close();
      // pk
      col = 0;
      rs = dbmd.getPrimaryKeys(catalog, null, (String) list.get(i));
      // Primary key columns are added at the end; with ID and NAME columns and key ID the line is
      // "create table T (ID INTEGER(10), NAME VARCHAR(20), PRIMARY KEY (ID));".
      boolean hasKey = rs.next();
      // no result - try with lowercase
      if (!hasKey) {
        rs.close();
        rs = dbmd.getPrimaryKeys(catalog, null, ((String) list.get(i)).toLowerCase());
        hasKey = rs.next();
      }
      while (hasKey) {
        if (col == 0)
          pw.print(", PRIMARY KEY (");
        else
          pw.print(", ");
        pw.print(rs.getString(4));
        col++;
        hasKey = rs.next();
      }
      if (col > 0)
        pw.print(")");
      pw.println(");");
      rs.close();
    }

    // Load data from table
    for (int i = 0; i < list.size(); i++) {
      // get data
      System.err.println("Table " + list.get(i));
      // Data is dumped only after every create statement, so loading the file creates all tables
      // before any insert.
      ps = conn.prepareStatement("select * from " + list.get(i));
      rs = ps.executeQuery();
      rsm = rs.getMetaData();
      // insert sql
      int row = 0;
      while (rs.next()) {
        pw.print("insert into " + list.get(i) + " values(");
        for (int ii = 0; ii < rsm.getColumnCount(); ii++) {
          if (ii > 0)
            pw.print(",");
          // The same binary type list decides, from the result set metadata, which values are
          // written as quoted hex.
          String type = rsm.getColumnTypeName(ii + 1);
          // check if BLOB
          if (type.equalsIgnoreCase("LONGVARBINARY") || // HSQL 2.0
              type.equalsIgnoreCase("BLOB") ||
              type.equalsIgnoreCase("LONGBLOB") || // MySQL
              type.equalsIgnoreCase("LONG RAW") || // Oracle
              type.equalsIgnoreCase("BYTEA") || // PostgreSQL
              type.equalsIgnoreCase("IMAGE") // SQLServer
              ) {
            byte[] buff = rs.getBytes(ii + 1);
            if (buff == null)
              pw.print("null");
            else
              pw.print("'" + BinaryHex.convert(buff) + "'");
          }
          // other
          else {
            // Other values are read as strings and written in single quotes; a null string prints
            // as the unquoted word null.
            String s = rs.getString(ii + 1);
            if (s != null)
              pw.print('\'');
            if (s != null) {
              // A value longer than the column display size is cut to that size and reported on
              // stderr. The cut is made before quote doubling, so a value that fits its column is
              // kept whole and a doubled quote is never split.
              int len = rsm.getColumnDisplaySize(ii + 1);
              if (s.length() > len) {
                System.err.println("col " + list.get(i) + "." + rsm.getColumnName(ii + 1) + " (" + s.length() + ") truncated to " + len);
                s = s.substring(0, len);
              }
            }
            // Quotes are doubled after the cut, so a value such as O'Neil is written as 'O''Neil'.
            s = addQuote(s);
            pw.print(s);
            if (s != null)
              pw.print('\'');

          }
        }
        pw.println(");");
        row++;
      }
      rs.close();
      ps.close();
      // Row count for the table goes to stderr with the progress lines.
      System.err.println("\t" + row + " rows");
    }
    } finally {
      // The dump is complete only once this flush and close run; after a failure they keep what
      // was written so far.
      pw.flush();
      // Closing the file stream releases it even when the dump stopped with an exception, which
      // then reaches executeSql.
      fos.flush();
      fos.close();
    }
  }
}
