/*
 * Models a mail as plain fields and converts it in both directions. formatMessage copies
 * addresses, subject, date and headers onto a MimeMessage, and formatBody builds the MIME tree.
 * The File constructors parse an .eml, and load and loadPart walk its parts back into these
 * fields. Nested messages use both paths recursively, each as its own MailMessage. toString
 * renders the same fields as an indented dump.
 */
package zenvizo.jms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

/**
 * A mail as the tools build and read it: addresses, subject, date, extra headers, text, HTML with
 * its charset, inline images (the HTML shows each as cid:&lt;file name&gt;), attachments and nested
 * messages. formatMessage turns it into a MimeMessage; the File constructors read one back.
 */
public class MailMessage {
  String[] from;
  String[] to;
  String[] cc;
  String[] bcc;
  String[] replyTo;
  String subject;
  Date date;
  /**
   * Each entry is a {name, value} pair, kept in insertion order with duplicates allowed, as
   * addHeader adds them.
   */
  ArrayList<String[]> headers = new ArrayList<String[]>();
  String text;
  String htmlText;
  /**
   * Charset written on the HTML part; load replaces it with the charset parameter of the first
   * text/html part it reads.
   */
  String htmlCharset = "UTF-8";
  /**
   * File paths when building or when read with saving; content IDs without angle brackets when
   * read without saving.
   */
  ArrayList<String> images = new ArrayList<String>();
  ArrayList<Attachment> attachments = new ArrayList<Attachment>();
  ArrayList<MailMessage> mailMessages = new ArrayList<MailMessage>();
  /**
   * Passed to attachFile for attachments only, not for inline images; null leaves the choice of
   * encoding to the library.
   */
  String attachmentTransferEncoding;

  /**
   * size is a byte count: the file length when added or saved, otherwise the number of bytes
   * streamed off the part.
   */
  static class Attachment {
    String name;
    File file;
    String type;
    long size;
  }

  public MailMessage() {
  }

  /** Reads an .eml file, keeping only its X- headers. */
  public MailMessage(File eml, boolean saveAttachments) throws MessagingException, IOException {
    this(eml, saveAttachments, false);
  }

  /**
   * Reads an .eml file. saveAttachments writes the data of attachments and inline images into
   * temporary files (getAttachmentFile), otherwise only their names are kept; allHeaders keeps
   * every header line, otherwise only the X- ones.
   */
  public MailMessage(File eml, boolean saveAttachments, boolean allHeaders) throws MessagingException, IOException {
    // The MimeMessage constructor reads the whole stream, so load works from memory and the stream
    // can be closed in finally even when parsing fails.
    InputStream is = new FileInputStream(eml);
    try {
      load(new MimeMessage(Session.getInstance(new Properties()), is), saveAttachments, allHeaders);
    }
    finally {
      is.close();
    }
  }

  /**
   * Only non-null address arrays are written. From goes through addFrom, so a message that already
   * has a From keeps it and gains these as well. A missing date becomes the current time. Headers
   * are added in list order before the body is built.
   */
  public static void formatMessage(MailMessage mm, MimeMessage msg) throws MessagingException, IOException {
    if (mm.from != null) msg.addFrom(addresses(mm.from));
    if (mm.to != null) msg.setRecipients(Message.RecipientType.TO, addresses(mm.to));
    if (mm.cc != null) msg.setRecipients(Message.RecipientType.CC, addresses(mm.cc));
    if (mm.bcc != null) msg.setRecipients(Message.RecipientType.BCC, addresses(mm.bcc));
    if (mm.replyTo != null) msg.setReplyTo(addresses(mm.replyTo));
    if (mm.subject != null) msg.setSubject(mm.subject, "UTF-8");
    msg.setSentDate(mm.date != null ? mm.date : new Date());
    for (String[] h : mm.headers) msg.addHeader(h[0], h[1]);
    mm.formatBody(msg);
  }

  /**
   * saveChanges updates the derived headers, such as Message-ID and the content headers, before
   * the message is written.
   */
  public void writeTo(File file) throws MessagingException, IOException {
    MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
    formatMessage(this, msg);
    msg.saveChanges();
    OutputStream os = new FileOutputStream(file);
    try {
      msg.writeTo(os);
    }
    finally {
      os.close();
    }
  }

  /**
   * Builds mixed(alternative(text, related(html, images...)), attachments..., messages...),
   * leaving out each level that is not needed: mixed only with attachments or nested messages,
   * alternative only when both text and HTML exist, and related only with images. For example,
   * text plus HTML with no images and no attachments gives part = alternative(text/plain,
   * text/html).
   */
  private void formatBody(MimePart part) throws MessagingException, IOException {
    MimePart body = part;
    MimeMultipart mixed = null;
    if (!attachments.isEmpty() || !mailMessages.isEmpty()) {
      mixed = new MimeMultipart("mixed");
      body = new MimeBodyPart();
      mixed.addBodyPart((MimeBodyPart) body);
    }
    // With no HTML the body is plain text, and it is empty when text is also null.
    if (htmlText == null) body.setText(text == null ? "" : text, "UTF-8");
    else {
      MimePart html = body;
      if (text != null) {
        MimeMultipart alt = new MimeMultipart("alternative");
        MimeBodyPart tp = new MimeBodyPart();
        tp.setText(text, "UTF-8");
        alt.addBodyPart(tp);
        html = new MimeBodyPart();
        alt.addBodyPart((MimeBodyPart) html);
        body.setContent(alt);
      }
      if (images.isEmpty()) html.setText(htmlText, htmlCharset, "html");
      else {
        MimeMultipart rel = new MimeMultipart("related");
        MimeBodyPart hp = new MimeBodyPart();
        hp.setText(htmlText, htmlCharset, "html");
        rel.addBodyPart(hp);
        for (String image : images) {
          MimeBodyPart ip = new MimeBodyPart();
          File f = new File(image);
          // The content type is guessed from the file name; the Content-ID is that name in angle
          // brackets, which is what the HTML's cid: references point to.
          ip.attachFile(f, URLConnection.guessContentTypeFromName(f.getName()), null);
          ip.setContentID("<" + f.getName() + ">");
          ip.setDisposition(Part.INLINE);
          rel.addBodyPart(ip);
        }
        html.setContent(rel);
      }
    }
    // Without mixed, body is part itself and already holds all the content.
    if (mixed == null) return;
    for (Attachment a : attachments) {
      MimeBodyPart ap = new MimeBodyPart();
      // An explicit type wins; otherwise one is guessed from the attachment name, and that guess
      // can be null.
      String type = a.type != null ? a.type : URLConnection.guessContentTypeFromName(a.name);
      ap.attachFile(a.file, type, attachmentTransferEncoding);
      ap.setFileName(a.name);
      mixed.addBodyPart(ap);
    }
    for (MailMessage mm : mailMessages) {
      // A nested message has no session. It is built through the same formatMessage path and saved
      // before being embedded as message/rfc822.
      MimeMessage nested = new MimeMessage((Session) null);
      formatMessage(mm, nested);
      nested.saveChanges();
      MimeBodyPart np = new MimeBodyPart();
      np.setContent(nested, "message/rfc822");
      mixed.addBodyPart(np);
    }
    part.setContent(mixed);
  }

  /**
   * Each string may hold several comma-separated addresses that InternetAddress.parse splits; for
   * example {"a@x, b@y", "c@z"} gives three addresses.
   */
  private static InternetAddress[] addresses(String[] list) throws MessagingException, IOException {
    ArrayList<InternetAddress> l = new ArrayList<InternetAddress>();
    for (String s : list) {
      for (InternetAddress ia : InternetAddress.parse(s)) {
        // a display name with other than ASCII characters is sent as an encoded word
        if (ia.getPersonal() != null) ia.setPersonal(ia.getPersonal(), "UTF-8");
        l.add(ia);
      }
    }
    return l.toArray(new InternetAddress[l.size()]);
  }

  private void load(MimeMessage msg, boolean save, boolean allHeaders) throws MessagingException, IOException {
    from = strings(msg.getFrom());
    to = strings(msg.getRecipients(Message.RecipientType.TO));
    cc = strings(msg.getRecipients(Message.RecipientType.CC));
    bcc = strings(msg.getRecipients(Message.RecipientType.BCC));
    // Reply-To is read only when the header exists, because getReplyTo falls back to From
    // otherwise; this keeps replyTo null rather than a copy of the sender.
    if (msg.getHeader("Reply-To") != null) replyTo = strings(msg.getReplyTo());
    subject = msg.getSubject();
    date = msg.getSentDate();
    Enumeration<Header> en = msg.getAllHeaders();
    while (en.hasMoreElements()) {
      Header h = en.nextElement();
      // Names are compared case-insensitively on their first two characters, so x-mailer counts as
      // an X- header.
      if (allHeaders || h.getName().regionMatches(true, 0, "X-", 0, 2)) addHeader(h.getName(), h.getValue());
    }
    loadPart(msg, save, allHeaders);
  }

  /**
   * Walks the part tree depth first. The first text/plain part and the first text/html part that
   * are not attachments fill text and htmlText; later ones fall through to attachments. A
   * non-attachment image with a Content-ID becomes an inline image. Everything else becomes an
   * attachment, including a text part that carries a file name.
   */
  private void loadPart(Part p, boolean save, boolean allHeaders) throws MessagingException, IOException {
    boolean attached = Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition()) || p.getFileName() != null;
    if (p.isMimeType("multipart/*")) {
      Multipart mp = (Multipart) p.getContent();
      for (int i = 0; i < mp.getCount(); i++) loadPart(mp.getBodyPart(i), save, allHeaders);
    }
    else if (p.isMimeType("message/rfc822")) {
      MailMessage mm = new MailMessage();
      // The nested message is loaded recursively with the same flags into its own MailMessage.
      mm.load((MimeMessage) p.getContent(), save, allHeaders);
      mailMessages.add(mm);
    }
    else if (!attached && text == null && p.isMimeType("text/plain")) text = (String) p.getContent();
    else if (!attached && htmlText == null && p.isMimeType("text/html")) {
      htmlText = (String) p.getContent();
      String charset = new ContentType(p.getContentType()).getParameter("charset");
      if (charset != null) htmlCharset = charset;
    }
    else if (!Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition()) && p.isMimeType("image/*")
        && ((MimePart) p).getContentID() != null) {
      // Stripping the angle brackets gives the id in its cid: form; the stripped id also becomes
      // the saved file's name.
      String cid = ((MimePart) p).getContentID().replaceAll("[<>]", "");
      images.add(save ? saveTemp(p, cid).getPath() : cid);
    }
    else {
      Attachment a = new Attachment();
      // Unnamed attachments are numbered by position; for example, attachment3 when two are
      // already listed.
      a.name = p.getFileName() != null ? p.getFileName() : "attachment" + (attachments.size() + 1);
      a.type = new ContentType(p.getContentType()).getBaseType();
      if (save) {
        a.file = saveTemp(p, a.name);
        a.size = a.file.length();
      }
      else a.size = p.getInputStream().transferTo(OutputStream.nullOutputStream());
      attachments.add(a);
    }
  }

  /** Writes the part's data to a temporary file that keeps the given name. */
  private static File saveTemp(Part p, String name) throws MessagingException, IOException {
    // Each file gets its own temporary directory, so two parts with the same name do not overwrite
    // each other; getName drops any directory part of the name. Files marked deleteOnExit are
    // deleted in reverse order of registration, so the file goes before its directory.
    File dir = Files.createTempDirectory("mail").toFile();
    dir.deleteOnExit();
    File f = new File(dir, new File(name).getName());
    f.deleteOnExit();
    ((MimeBodyPart) p).saveFile(f);
    return f;
  }

  /**
   * Null in gives null out, so absent recipients stay null; InternetAddress entries use
   * toUnicodeString so that encoded display names come back decoded.
   */
  private static String[] strings(Address[] list) {
    if (list == null) return null;
    String[] s = new String[list.length];
    for (int i = 0; i < list.length; i++) {
      s[i] = list[i] instanceof InternetAddress ? ((InternetAddress) list[i]).toUnicodeString() : list[i].toString();
    }
    return s;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    dump(sb, "");
    return sb.toString();
  }

  /**
   * Only fields that are present are printed; text and HTML lines are indented two more spaces and
   * nested messages four more.
   */
  private void dump(StringBuilder sb, String indent) {
    dump(sb, indent, "From", from);
    dump(sb, indent, "To", to);
    dump(sb, indent, "Cc", cc);
    dump(sb, indent, "Bcc", bcc);
    dump(sb, indent, "Reply-To", replyTo);
    if (subject != null) sb.append(indent).append("Subject: ").append(subject).append('\n');
    if (date != null) sb.append(indent).append("Date: ").append(date).append('\n');
    for (String[] h : headers) sb.append(indent).append("Header: ").append(h[0]).append(": ").append(h[1]).append('\n');
    if (text != null) sb.append(indent).append("Text:\n").append(indent(text, indent + "  "));
    if (htmlText != null) sb.append(indent).append("Html (").append(htmlCharset).append("):\n").append(indent(htmlText, indent + "  "));
    for (String image : images) sb.append(indent).append("Image: ").append(image).append('\n');
    for (Attachment a : attachments) {
      sb.append(indent).append("Attachment: ").append(a.name).append(" (").append(a.type);
      sb.append(", ").append(a.size).append(" bytes)\n");
    }
    for (MailMessage mm : mailMessages) {
      sb.append(indent).append("Message:\n");
      mm.dump(sb, indent + "    ");
    }
  }

  private static void dump(StringBuilder sb, String indent, String name, String[] list) {
    if (list != null && list.length > 0) sb.append(indent).append(name).append(": ").append(String.join(", ", list)).append('\n');
  }

  private static String indent(String s, String indent) {
    StringBuilder sb = new StringBuilder();
    // The -1 limit keeps trailing empty strings, so "a\nb\n" gives the lines a, b and a final
    // empty line; both \r\n and \n split.
    for (String line : s.split("\r?\n", -1)) sb.append(indent).append(line).append('\n');
    return sb.toString();
  }

  public String getText() { return text; }
  public void setText(String text) { this.text = text; }
  public String getHtmlText() { return htmlText; }
  public void setHtmlText(String htmlText) { this.htmlText = htmlText; }

  /**
   * Also sets the charset that formatBody declares when it writes the HTML part.
   */
  public void setHtmlText(String htmlText, String charset) {
    this.htmlText = htmlText;
    this.htmlCharset = charset;
  }

  public int getAttachmentCount() { return attachments.size(); }
  public String getAttachmentName(int i) { return attachments.get(i).name; }
  /** null when the message was read without saving its attachments */
  public File getAttachmentFile(int i) { return attachments.get(i).file; }

  /**
   * The size is taken from the file now, and is 0 for a missing file; a null mimeType lets
   * formatBody guess the type from the name.
   */
  public void addAttachment(String name, File file, String mimeType) {
    Attachment a = new Attachment();
    a.name = name;
    a.file = file;
    a.type = mimeType;
    a.size = file.length();
    attachments.add(a);
  }

  public void setAttachmentTransferEncoding(String encoding) { this.attachmentTransferEncoding = encoding; }
  public void setFrom(String[] from) { this.from = from; }
  public void setTo(String[] to) { this.to = to; }
  public void setCc(String[] cc) { this.cc = cc; }
  public void setBcc(String[] bcc) { this.bcc = bcc; }
  public void setReplyTo(String[] replyTo) { this.replyTo = replyTo; }
  /**
   * These single-address setters wrap one string, which may itself list several addresses, or
   * clear the field on null.
   */
  public void setFromAddress(String s) { from = s == null ? null : new String[] { s }; }
  public void setToAddress(String s) { to = s == null ? null : new String[] { s }; }
  public void setCcAddress(String s) { cc = s == null ? null : new String[] { s }; }
  public void setBccAddress(String s) { bcc = s == null ? null : new String[] { s }; }
  public void setReplyToAddress(String s) { replyTo = s == null ? null : new String[] { s }; }
  public void setSubject(String subject) { this.subject = subject; }
  public void setDate(Date date) { this.date = date; }
  public void addHeader(String name, String value) { headers.add(new String[] { name, value }); }
  /** Adds an inline image; the HTML shows it as cid:&lt;the file's name&gt;. */
  public void setImage(String path) { images.add(path); }
  public void addMailMessage(MailMessage mm) { mailMessages.add(mm); }
}
