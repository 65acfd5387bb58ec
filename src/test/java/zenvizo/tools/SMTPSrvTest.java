/*
 * Starts SMTPSrv once in a child JVM on a free port, with a spool folder and -size 20000, after
 * keytool has made a PKCS12 key store for STARTTLS in the working folder. The child's output goes
 * to smtp.log, which is polled for up to 20 seconds for "listening on port". Tests then send mail
 * with Mail -o put, over STARTTLS with AUTH LOGIN, over a raw socket, and through an MX lookup
 * answered by a local DNS responder. Results are read back from the spool and the log. stored
 * finds a spooled message by its subject, so every test uses its own subjects, and the server runs
 * across all tests until it is destroyed.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.*;
import org.xbill.DNS.*;

/** SMTPSrv in a child JVM (it never returns), fed by Mail -o put and by a plain socket. */
@Timeout(120)
class SMTPSrvTest {
  static File dir, spool, log;
  static int port;
  static Process smtp;

  @BeforeAll
  static void startServer() throws Exception {
    dir = Files.createTempDirectory("smtpsrv").toFile();
    spool = new File(dir, "spool");
    log = new File(dir, "smtp.log");
    // keytool runs from this JVM's JDK and writes ks.p12 into dir, with its output in keytool.log;
    // the child JVM is given the same key store name and password as system properties.
    Process kt = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "smtp",
        "-keyalg", "RSA", "-keystore", "ks.p12", "-storetype", "PKCS12", "-storepass", "changeit", "-dname", "CN=localhost",
        "-validity", "2").directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "keytool.log")).start();
    assertEquals(0, kt.waitFor());
    // The free port is found by binding port 0 and closing the socket, so another process could
    // take it before SMTPSrv binds.
    try (ServerSocket ss = new ServerSocket(0)) {
      port = ss.getLocalPort();
    }
    smtp = ChildJvm.start(dir, log, "-Djavax.net.ssl.keyStore=ks.p12", "-Djavax.net.ssl.keyStorePassword=changeit",
        "zenvizo.tools.SMTPSrv", "-p", "" + port, "-f", spool.getPath(), "-size", "20000");
    // After 200 tries at 100 ms the loop just ends without failing, and setup goes on whether or
    // not the line appeared.
    for (int i = 0; i < 200 && !Files.readString(log.toPath()).contains("listening on port"); i++) Thread.sleep(100);
  }

  @AfterAll
  static void stopServer() {
    smtp.destroy();
  }

  /** Waits for the message whose subject is given and returns the stored file. */
  static File stored(String subject) throws Exception {
    // Polls the spool ten times a second for up to 10 seconds and returns the first file
    // containing the subject line; a null listing, before the folder exists, just waits.
    for (int i = 0; i < 100; i++) {
      File[] files = spool.listFiles();
      if (files != null) for (File f : files) if (Files.readString(f.toPath()).contains("Subject: " + subject)) return f;
      Thread.sleep(100);
    }
    fail("no message " + subject + " in " + spool);
    return null;
  }

  static MimeMessage parse(File f) throws Exception {
    try (InputStream is = new FileInputStream(f)) {
      return new MimeMessage(Session.getInstance(new Properties()), is);
    }
  }

  @Test
  void putStoresTheMessageAsSent() throws Exception {
    // The subject is long enough for JavaMail to fold it, and the regex checks that the stored
    // header keeps the fold: a line break and a space before "sending".
    String subject = "Folded: a subject longer than one header line, so that JavaMail folds it before sending";
    // Lines starting with one or two dots check dot-stuffing: the stored text must show them
    // exactly as given, so the dot the client adds is removed again on receipt.
    String text = "Hello\n.one dot\n..two dots\n  indented\n\tand tabbed";
    Mail.main(new String[] { "-o", "put", "-smtp", "127.0.0.1", "-P", "" + port, "-from", "ann@example.test",
        "-to", "bob@example.test", "-subject", subject, "-text", text });
    File f = stored("Folded:");
    String raw = Files.readString(f.toPath());
    assertTrue(raw.matches("(?s).*\nSubject: Folded:[^\n]*\n [^\n]*sending\n.*"), raw);   // folded, with its blank
    assertTrue(raw.contains("\n.one dot\n..two dots\n  indented\n\tand tabbed"), raw);
    MimeMessage msg = parse(f);
    assertEquals(subject, msg.getSubject());
    assertEquals(text + "\n", msg.getContent().toString());   // the final line end is the one SMTP adds
  }

  @Test
  void authLoginOverStartTls() throws Exception {
    File prop = new File(dir, "tls.properties");
    // These JavaMail properties require STARTTLS before login and trust any certificate, so the
    // self-signed key store is accepted.
    Files.writeString(prop.toPath(), "mail.smtp.starttls.enable=true\nmail.smtp.starttls.required=true\nmail.smtp.ssl.trust=*\n");
    Mail.main(new String[] { "-o", "put", "-smtp", "127.0.0.1", "-P", "" + port, "-prop", prop.getPath(),
        "-smtpu", "joe", "-smtpp", "secret", "-from", "ann@example.test", "-to", "bob@example.test",
        "-subject", "over TLS", "-text", "secret text" });
    assertEquals("secret text", parse(stored("over TLS")).getContent().toString().trim());
    String l = Files.readString(log.toPath());
    // The log marks lines received after STARTTLS with "(secured)", and the two encoded login
    // lines and the 235 reply must all carry it.
    assertTrue(l.contains("<-- am9l (secured)") && l.contains("<-- c2VjcmV0 (secured)"), l);   // joe, secret
    assertTrue(l.contains("235 2.7.0 Accepted (secured)"), l);
  }

  @Test
  void oversizedMessageGets552AndTheSessionGoesOn() throws Exception {
    try (Socket s = new Socket("127.0.0.1", port)) {
      s.setSoTimeout(20000);
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
      Writer out = new OutputStreamWriter(s.getOutputStream());
      assertTrue(reply(in, out, null).startsWith("220"));
      assertTrue(reply(in, out, "EHLO me").startsWith("250 "));
      assertTrue(reply(in, out, "MAIL FROM:<a@example.test>").startsWith("250"));
      assertTrue(reply(in, out, "RCPT TO:<b@example.test>").startsWith("250"));
      assertTrue(reply(in, out, "DATA").startsWith("354"));
      // 400 lines of 72 bytes each (70 x's plus CRLF) give 28,800 bytes of body, above the 20000
      // limit set with -size.
      StringBuilder big = new StringBuilder("Subject: too big\r\n\r\n");
      for (int i = 0; i < 400; i++) big.append("x".repeat(70)).append("\r\n");
      // The closing dot follows the last CRLF; the 552 reply must leave the session open, and the
      // second transaction then succeeds on it.
      assertTrue(reply(in, out, big + ".").startsWith("552"));
      assertTrue(reply(in, out, "MAIL FROM:<a@example.test>").startsWith("250"));
      assertTrue(reply(in, out, "RCPT TO:<b@example.test>").startsWith("250"));
      assertTrue(reply(in, out, "DATA").startsWith("354"));
      assertTrue(reply(in, out, "Subject: small one\r\n\r\nsmall\r\n.").startsWith("250"));
      assertTrue(reply(in, out, "QUIT").startsWith("221"));
    }
    assertEquals("small", parse(stored("small one")).getContent().toString().trim());
    // No file in the spool may hold the oversized message.
    for (File f : spool.listFiles()) assertFalse(Files.readString(f.toPath()).contains("too big"));
  }

  /**
   * Sends cmd with CRLF unless it is null, in which case only the greeting is read. Continuation
   * lines, whose fourth character is '-', are skipped, so the last line of a multiline reply such
   * as EHLO's is returned, or null at the end of the stream.
   */
  static String reply(BufferedReader in, Writer out, String cmd) throws IOException {
    if (cmd != null) {
      out.write(cmd + "\r\n");
      out.flush();
    }
    String line;
    while ((line = in.readLine()) != null && line.length() > 3 && line.charAt(3) == '-');
    return line;
  }

  @Test
  void putWithoutSmtpHostUsesTheMxAnswer() throws Exception {
    try (DatagramSocket dns = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
      Thread responder = new Thread(() -> answerMx(dns));
      responder.setDaemon(true);
      responder.start();
      // The child JVM gets dns.server pointing at the local responder, and the expected output
      // shows Mail trying the MX host localhost on the given port.
      String o = ChildJvm.run(dir, null, "", 60, "-Ddns.server=127.0.0.1:" + dns.getLocalPort(), "zenvizo.tools.Mail", "-o", "put",
          "-smtp", "nosmtp", "-P", "" + port, "-from", "ann@example.test", "-to", "bob@mx.test",
          "-subject", "via MX", "-text", "found by MX").out();
      assertTrue(o.contains("Trying MX smtp localhost\n") && o.contains("sent in"), o);
      assertEquals("found by MX", parse(stored("via MX")).getContent().toString().trim());
    }
  }

  /** Answers every query with "MX 10 localhost." (a name with its final dot). */
  static void answerMx(DatagramSocket dns) {
    byte[] buf = new byte[1024];
    try {
      while (true) {
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        dns.receive(p);
        // Each datagram is parsed with dnsjava, and the reply copies the query ID, sets QR, RD and
        // RA, and echoes the question. An MX record with preference 10 and TTL 60 is added only
        // for MX queries, so other query types get an empty answer.
        org.xbill.DNS.Message q = new org.xbill.DNS.Message(Arrays.copyOf(p.getData(), p.getLength()));
        org.xbill.DNS.Message r = new org.xbill.DNS.Message(q.getHeader().getID());
        r.getHeader().setFlag(Flags.QR);
        r.getHeader().setFlag(Flags.RD);
        r.getHeader().setFlag(Flags.RA);
        r.addRecord(q.getQuestion(), Section.QUESTION);
        if (q.getQuestion().getType() == Type.MX) {
          r.addRecord(new MXRecord(q.getQuestion().getName(), DClass.IN, 60, 10, Name.fromString("localhost.")), Section.ANSWER);
        }
        byte[] b = r.toWire();
        dns.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
      }
    }
    catch (IOException e) {
      // closed at the end of the test
    }
  }
}
