/*
 * Exercises Mail's write, read and extract operations on .eml files it builds itself. It also runs
 * Mail's get and rcv operations against a GreenMail server with POP3 and IMAP on dynamic local
 * ports, and PopClient's uidl, list and date commands. Each test gets a fresh server, the user joe
 * with password pw, and a new temporary folder, so mailbox counts start at zero. Some calls run
 * Mail in a child JVM through ChildJvm with the temporary folder as working directory, so files
 * such as INBOX land there. Others call main in-process, under StdCapture when output is checked.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.*;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/** Mail's .eml jobs, Mail get/rcv and PopClient against GreenMail's POP3 and IMAP. */
@Timeout(120)
class MailTest {
  GreenMail mail;
  GreenMailUser user;
  File dir;

  @BeforeEach
  void start() throws IOException {
    // Port 0 with dynamicPort lets each server pick a free port, read back later through getPort
    // and getServerSetup.
    mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "pop3").dynamicPort(),
        new ServerSetup(0, "127.0.0.1", "imap").dynamicPort() });
    mail.start();
    user = mail.setUser("joe@example.test", "joe", "pw");
    dir = Files.createTempDirectory("mailtest").toFile();
  }

  @AfterEach
  void stop() {
    mail.stop();
  }

  static String run(File wd, String... args) throws Exception {
    return ChildJvm.run(wd, null, "", 90, args).out();
  }

  /** Mail -o write of a mail with text, HTML, an attachment and a nested message. */
  File write(String name, String subject, String attachment) throws Exception {
    File att = new File(dir, attachment);
    // The attachment bytes include a zero and 0xff, so the byte-for-byte comparison after extract
    // shows that binary content survives encoding.
    Files.write(att.toPath(), new byte[] { 'P', 'D', 'F', 0, 1, 2, (byte) 0xff });
    File eml = new File(dir, name);
    // -fwd packs the sender, recipients, subject and text of the nested message into one
    // comma-separated value.
    Mail.main(new String[] { "-o", "write", "-out", eml.getPath(), "-from", "ann@example.test", "-to", "joe@example.test",
        "-subject", subject, "-text", "plain " + subject, "-html", "<b>html</b> " + subject, "-att", att.getPath(),
        "-fwd", "eve@example.test,joe@example.test,Inner subject,inner text" });
    return eml;
  }

  void deliver(File eml) throws Exception {
    try (InputStream is = new FileInputStream(eml)) {
      // The file is parsed into a MimeMessage and handed to GreenMail directly, without going
      // through SMTP.
      user.deliver(new MimeMessage(Session.getInstance(new Properties()), is));
    }
  }

  @Test
  void writeReadExtract() throws Exception {
    File eml = write("m.eml", "Report", "report.pdf");
    String dump = StdCapture.run(false, () -> Mail.main(new String[] { "-o", "read", "-f", eml.getPath() }));
    for (String s : new String[] { "Subject: Report", "plain Report", "<b>html</b> Report", "Attachment: report.pdf (application/pdf",
        "Message:\n", "    Subject: Inner subject", "      inner text" }) assertTrue(dump.contains(s), dump);

    // extract names its outputs after the .eml file: m.eml-content.txt, m.eml-content.html, and
    // m.eml- followed by the attachment name.
    run(dir, "zenvizo.tools.Mail", "-o", "extract", "-f", eml.getPath());
    assertEquals("plain Report", Files.readString(new File(dir, "m.eml-content.txt").toPath()));
    assertEquals("<b>html</b> Report", Files.readString(new File(dir, "m.eml-content.html").toPath()));
    assertArrayEquals(Files.readAllBytes(new File(dir, "report.pdf").toPath()),
        Files.readAllBytes(new File(dir, "m.eml-report.pdf").toPath()));
  }

  @Test
  void getOverImapAndPop3() throws Exception {
    for (int i = 1; i <= 3; i++) user.deliver(GreenMailUtil.createTextEmail("joe@example.test", "ann@example.test",
        "mail " + i, "body " + i, mail.getPop3().getServerSetup()));
    File imapDir = new File(dir, "imap");
    // -item -1 fetches only the last of the three messages, "mail 3", and -delete removes it,
    // leaving two on the server.
    Mail.main(new String[] { "-o", "get", "-proto", "imap", "-h", "127.0.0.1", "-P", "" + mail.getImap().getPort(),
        "-u", "joe", "-p", "pw", "-out", imapDir.getPath(), "-item", "-1", "-delete" });
    File[] got = imapDir.listFiles();
    assertEquals(1, got.length);
    assertTrue(Files.readString(got[0].toPath()).contains("Subject: mail 3"));
    assertEquals(2, mail.getReceivedMessages().length);

    File popDir = new File(dir, "pop");
    // Without -proto the get runs over POP3, and without -delete both remaining messages are saved
    // and both stay on the server.
    Mail.main(new String[] { "-o", "get", "-h", "127.0.0.1", "-P", "" + mail.getPop3().getPort(),
        "-u", "joe", "-p", "pw", "-out", popDir.getPath() });
    assertEquals(2, popDir.listFiles().length);
    assertEquals(2, mail.getReceivedMessages().length);
  }

  @Test
  void rcvSavesEachMessageAndItsParts() throws Exception {
    deliver(write("a.eml", "first", "a.pdf"));
    deliver(write("b.eml", "second", "b.pdf"));
    String out = run(dir, "zenvizo.tools.Mail", "-o", "rcv", "-h", "127.0.0.1", "-P", "" + mail.getPop3().getPort(),
        "-u", "joe", "-p", "pw", "-all", "-delete");
    File inbox = new File(dir, "INBOX");
    // As the expectations show, message_0 holds the first delivered mail and message_1 the second,
    // and the .txt and .html suffixes follow the part type; out is shown if the first check fails.
    assertEquals("plain first", Files.readString(new File(inbox, "message_0-0_0.txt").toPath()), out);
    assertEquals("plain second", Files.readString(new File(inbox, "message_1-0_0.txt").toPath()));
    assertEquals("<b>html</b> second", Files.readString(new File(inbox, "message_1-0_1.html").toPath()));
    // the attachment after the multipart/alternative body is saved too
    assertTrue(new File(inbox, "attachment_0_1-a.pdf").isFile(), Arrays.toString(inbox.list()));
    assertTrue(new File(inbox, "attachment_1_1-b.pdf").isFile());
    // -all with -delete leaves the mailbox empty.
    assertEquals(0, mail.getReceivedMessages().length);
  }

  String popClient(String... args) throws Exception {
    // Every PopClient call gets -q, the host, the POP3 port and joe's login before the test's own
    // arguments.
    List<String> a = new ArrayList<>(List.of("-q", "-h", "127.0.0.1", "-port", "" + mail.getPop3().getPort(), "-u", "joe", "-p", "pw"));
    a.addAll(Arrays.asList(args));
    return StdCapture.run(false, () -> PopClient.main(a.toArray(new String[0])));
  }

  @Test
  void popClientUidlListDelete() throws Exception {
    for (int i = 1; i <= 2; i++) user.deliver(GreenMailUtil.createTextEmail("joe@example.test", "ann@example.test",
        "mail " + i, "body " + i, mail.getPop3().getServerSetup()));
    // uidl prints one line per message and deletes nothing, so there are two lines for the two
    // deliveries and both messages remain.
    assertEquals(2, popClient("-c", "uidl").trim().split("\n").length);
    assertEquals(2, mail.getReceivedMessages().length);
    String list = popClient("-c", "list", "-delete");
    // list numbers the messages from 1, and -delete empties the box afterwards.
    assertTrue(list.startsWith("1 ") && list.contains("\n2 "), list);
    assertEquals(0, mail.getReceivedMessages().length);
  }

  @Test
  void popClientDateFilter() throws Exception {
    // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
    long day = 24L * 3600L * 1000L;
    // One mail is dated ten days back and one is dated now.
    for (long age : new long[] { 10 * day, 0 }) {
      MimeMessage m = GreenMailUtil.createTextEmail("joe@example.test", "ann@example.test", "age", "body",
          mail.getPop3().getServerSetup());
      m.setSentDate(new Date(System.currentTimeMillis() - age));
      user.deliver(m);
    }
    // the default period is three days: only the old mail is listed
    assertTrue(popClient("-c", "date").contains("1 messages in Pop3Checker list"));
    // With 2d the ten-day-old mail is still outside the period and is the one listed; with 480h,
    // which is 20 days, both mails fall inside it and none is listed.
    assertTrue(popClient("-c", "date", "-p1", "2d").contains("1 messages in Pop3Checker list"));
    assertTrue(popClient("-c", "date", "-p1", "480h").contains("0 messages in Pop3Checker list"));
  }
}
