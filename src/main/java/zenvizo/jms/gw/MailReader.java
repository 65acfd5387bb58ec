/*
 * Connects to a mailbox store, opens one folder, selects a slice of its messages by nbMailToRead
 * and writes each to outputDir as an .eml file whose name hashes the Message-ID, or a fallback
 * key, logging progress to out. When keepMailAfterRead is false, the folder opens read-write, each
 * written message is flagged deleted, and the folder is expunged on close. The setters configure
 * the next receive call.
 */
package zenvizo.jms.gw;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

import zenvizo.util.HexaBytes;
import zenvizo.util.MailAccount;

/**
 * Reads a POP3 or IMAP mailbox and saves each mail as an .eml file named after the MD5 of its
 * Message-ID (so reading the same mail twice gives the same file).
 */
public class MailReader {
  PrintWriter out = new PrintWriter(System.out, true);
  boolean debug;
  File outputDir = new File(".");
  boolean keepMailAfterRead = true;
  /** +n the first n mails, -n the last n, 0 all */
  int nbMailToRead;

  public MailReader() {
  }

  public void setPrintWriter(PrintWriter out) { this.out = out; }
  public void setDebug(boolean debug) { this.debug = debug; }
  public void setOutputDir(File outputDir) { this.outputDir = outputDir; }
  public void setKeepMailAfterRead(boolean keep) { this.keepMailAfterRead = keep; }
  public void setNbMailToRead(int nb) { this.nbMailToRead = nb; }

  public void receive(MailAccount account) throws MessagingException, IOException {
    Properties prop = new Properties();
    prop.putAll(System.getProperties());
    Session session = Session.getInstance(prop);
    session.setDebug(debug || account.getDebugLevel() > 0);
    // A missing protocol defaults to pop3; with SSL an s is appended unless one is already there,
    // so imap becomes imaps and pop3s stays pop3s.
    String proto = account.getProto() == null ? "pop3" : account.getProto().toLowerCase();
    if (account.getSsl() && !proto.endsWith("s")) proto += "s";
    Store store = session.getStore(proto);
    store.connect(account.getHost(), account.getPort(), account.getUser(), account.getPassword());
    try {
      Folder folder = store.getFolder(account.getMbox() == null ? "INBOX" : account.getMbox());
      folder.open(keepMailAfterRead ? Folder.READ_ONLY : Folder.READ_WRITE);
      Message[] msgs = folder.getMessages();
      // With 10 messages, nbMailToRead 3 reads indexes 0 to 2, -3 reads 7 to 9, and -20 clamps
      // first to 0, so all 10 are read.
      int first = 0, last = msgs.length;
      if (nbMailToRead > 0) last = Math.min(nbMailToRead, msgs.length);
      else if (nbMailToRead < 0) first = Math.max(0, msgs.length + nbMailToRead);
      out.println(account.getEmail() + ": " + msgs.length + " mails in " + folder.getFullName()
          + ", reading " + (last - first));
      outputDir.mkdirs();
      for (int i = first; i < last; i++) {
        String[] id = msgs[i].getHeader("Message-ID");
        // Without a Message-ID, the key combines the message number, sent date and subject, so the
        // same mail may get a different file name if its number has changed.
        String key = id != null ? id[0] : msgs[i].getMessageNumber() + " " + msgs[i].getSentDate() + " " + msgs[i].getSubject();
        File file = new File(outputDir, "mail-" + HexaBytes.MD5Digest(key) + ".eml");
        OutputStream os = new FileOutputStream(file);
        try {
          msgs[i].writeTo(os);
        }
        finally {
          os.close();
        }
        if (!keepMailAfterRead) msgs[i].setFlag(Flags.Flag.DELETED, true);
        out.println("mail " + msgs[i].getMessageNumber() + " <" + msgs[i].getSubject() + "> saved in " + file.getPath()
            + (keepMailAfterRead ? "" : ", deleted"));
      }
      folder.close(!keepMailAfterRead);
    }
    finally {
      store.close();
    }
  }
}
