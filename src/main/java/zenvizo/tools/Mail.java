/*
 * Command-line mail tool that sends, stores, reads and receives mail. main runs getOpts to turn
 * the arguments into instance fields, then dispatches on the -o operation to one operation method.
 * The sending paths either build a MailMessage from the fields in makeMail or load a stored
 * message file, put SMTP host, port, auth and DSN settings into a Properties object, and pass a
 * MimeMessage to Transport.send. The receiving paths either hand a MailAccount to MailReader or
 * open a POP3/IMAP folder directly and write each message part to local files. The operation
 * methods read the option fields, so getOpts must run first, and several of them fill in defaults
 * such as output or prop on first use.
 */
package zenvizo.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.UIDFolder;
import javax.mail.URLName;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import zenvizo.jms.JMimeMessage;
import zenvizo.jms.MailMessage;
import zenvizo.jms.gw.MailReader;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.HexaBytes;
import zenvizo.util.MailAccount;
import zenvizo.util.MimeCodec;
import zenvizo.util.Serialization;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

/**************************************************************************
   Smtp and Pop3/Imap mail commands<br>
    
****************************************************************************/

public class Mail {

  /**
   * Set by usage; main checks it right after getOpts and returns without running any operation.
   */
  boolean exit = false;
  boolean verbose = false;
  boolean debug = false;
  String smtpHost = "localhost";
  String smtpUser;
  String smtpPassword;
  String from;
  String to;
  String replyTo;
  String cc;
  String bcc;
  String subject;
  String text;
  String signature;
  String html;
  String image;
  String cid;
  String header;
  /**
   * Raw "name=value" strings, one per -header option, in the order given; makeMail and sendMailOld
   * skip any entry without '='.
   */
  ArrayList<String> headers;
  /**
   * Comma-separated file list. In makeMail each entry may end with ":mime/type" to force the MIME
   * type of that attachment.
   */
  String attachement;
  /**
   * Stays null until -prop loads a file or an operation fills it in. test and sendMail start from
   * a copy of the system properties, while the other operations use System.getProperties() itself,
   * so their puts land in the JVM's live system properties.
   */
  Properties prop;
  /**
   * Four comma-separated fields, read in the order from, to, subject, text, which makeMail turns
   * into a nested message.
   */
  String fwd;
  /**
   * Serves as the input message file for read, extract, send, putf and test, as the output file
   * for write, and as the output directory for get.
   */
  String output;
  String encoding;
  /**
   * Set by -F. When present, sendMail parses this file and sends it in place of the message built
   * from the options.
   */
  String mailFile;
  String host;
  /**
   * -1 means no port was given: every method adds mail.smtp.port only when the value is above
   * zero. The MX loop in sendMail also overwrites it from an entry of the form host:port.
   */
  int port = -1;
  String user;
  String passwd;
  /**
   * Name of the remote folder to read. readMailOld also uses it as the name of the local directory
   * that receives saved messages.
   */
  String mbox = "INBOX";
  String proto = "pop3";
  boolean ssl;
  /**
   * Dispatch key set by -o; any value that main does not recognise prints an error followed by the
   * usage text.
   */
  String operation;
  boolean deleteAfterRead = false;
  boolean serialize;
  /**
   * Read in two ways: readMail treats a non-zero value as the number of mails to read, while
   * readMailOld tests it as a bit mask.
   */
  int item;
  boolean readAll;
  boolean useRfc822;
  boolean encode;     // encode the subject when it has non ascii characters
  String  charset;
  boolean dsn;
  boolean fullDsn;

  /**
   * Unknown operations fall through to usage, which prints the help text and sets exit.
   */
  public static void main(String[] args) throws Exception {
    Mail m = new Mail();
    m.getOpts(args);
    if ( m.exit ) return;

    if ( "put".equals(m.operation) ) m.sendMail();
    else if ( "get".equals(m.operation) ) m.readMail();
    else if ( "write".equals(m.operation) ) m.writeMail();
    else if ( "read".equals(m.operation) ) m.readMailFromFile();
    else if ( "extract".equals(m.operation) ) m.extractFromMail();
    else if ( "rcv".equals(m.operation) ) m.readMailOld();
    else if ( "send".equals(m.operation) ) m.sendMailMessage();
    else if ( "putf".equals(m.operation) ) m.sendMailFromFile();
    else if ( "test".equals(m.operation) ) m.test();
    else {
      System.err.println(m.operation + ": operation not supported");
      m.usage();
    }
  }
  
  
  /**
   * Reads a message from the output file and copies all its headers into a new message. The body
   * becomes a multipart: the original multipart content is reused, or a single body is wrapped in
   * one. An HTML part and an inline JPEG read from bandeau.jpg in the working directory are
   * appended, and the result is sent.
   */
  public void test() throws Exception {
    // Works on a copy, so the host and port set below do not change the JVM's system properties.
    if ( prop == null ) prop = StringUtility.cloneProperties(System.getProperties());
  
    if ( smtpHost != null ) prop.put("mail.smtp.host",smtpHost);
    if ( port > 0 ) prop.put("mail.smtp.port",""+port);
    
    Session session = Session.getInstance(prop);
    File file = new File(output);
    MimeMessage msg = new MimeMessage(session, new FileInputStream(file));
    
    Message pub = new MimeMessage(session);
    Enumeration<Header> en = msg.getAllHeaders();
    while ( en.hasMoreElements() ) {
      Header header = en.nextElement();
      pub.addHeader(header.getName(), header.getValue());
    }
    
    MimeMultipart mp = new MimeMultipart();
    // When the original content is already multipart, the HTML and image parts are appended to
    // that same object, after its existing parts.
    if ( msg.getContent() instanceof MimeMultipart ) {
      mp = (MimeMultipart)msg.getContent();
      System.err.println("aaa "+mp.getContentType());
    }
    else {
      MimeBodyPart mbp = new MimeBodyPart();
      mbp.setDataHandler(msg.getDataHandler());
      mp.addBodyPart(mbp);
      
      System.err.println("bbb");
    }

    MimeBodyPart mbp = new MimeBodyPart();
    String html = "<html><body><center><h1>Visitez le site</h1><br><img src=\"cid:bandeau01\"/></center></body></html>";

    mbp.setContent(html,"text/html");
    mp.addBodyPart(mbp);

    mbp = new MimeBodyPart();
    byte[] buff = FileContent.getContent("bandeau.jpg");
    mbp.setDataHandler(new DataHandler(new ByteArrayDataSource(buff, "image/jpeg")));
    mbp.setFileName("bandeau.jpg");
    // This Content-ID matches the cid: reference in the HTML above, so mail readers show the image
    // inside the page instead of as a separate file.
    mbp.setContentID("bandeau01");
    mbp.setDisposition("inline");
    mp.addBodyPart(mbp);
    pub.setContent(mp);

    Transport.send(pub);
  }
  

  // send a message. Without smtp host, try each MX server found in DNS
  public void sendMail() throws Exception {
    if ( smtpHost == null ) {
      // Entries are tried in the order lookup returns them. The first one that sends ends the
      // method; a failure is logged and the next entry is tried, and when every entry fails the
      // last failure is thrown.
      String[] mx = lookup(to);
      Exception last = null;
      for ( int i=0; i<mx.length; i++ ) {
        System.err.println("Trying MX smtp "+mx[i]);
        try {
          smtpHost = mx[i];
          // An entry such as "relay:2525" is split into host "relay" and port 2525. An entry
          // without ':' is sent with whatever value the port field currently holds.
          if ( smtpHost.indexOf(':') != -1 ) {
            port = Integer.parseInt(smtpHost.substring(smtpHost.indexOf(':')+1));
            smtpHost = smtpHost.substring(0,smtpHost.indexOf(':'));
          }
          sendMail(smtpHost,port);
          return;
        }
        catch (Exception e) {
          System.err.println("Error sending mail using "+smtpHost+" : "+e.getMessage());
          last = e;
        }
      }
      // last cannot be null here, because lookup throws when it finds no MX record, so the loop
      // runs at least once.
      throw last;
    }
    else sendMail(smtpHost,port);
  }
  
  
  /**
   * makeMail runs even when a message file is sent, because its result is printed in verbose mode
   * after sending. prop is kept in the field, so each MX retry reuses it and only replaces the
   * host and port entries.
   */
  private void sendMail(String host,int port) throws Exception {
    MailMessage mm = makeMail();
    if ( prop == null ) prop = StringUtility.cloneProperties(System.getProperties());
    
    if ( host != null ) prop.put("mail.smtp.host",host);
    if ( port > 0 ) prop.put("mail.smtp.port",""+port);
    
    // mail.smtp.auth=true makes the transport log in, using the user and password that the
    // Authenticator below returns.
    if ( smtpUser != null ) {
      prop.put("mail.smtp.user", smtpUser);
      prop.put("mail.smtp.auth", "true");
      if ( smtpPassword != null ) prop.put("mail.smtp.password",smtpPassword);
    }
    // Asks the server for delivery status notices on success, failure or delay. -fulldsn asks for
    // the whole message to be returned; otherwise only its headers come back.
    if ( dsn ) {
      prop.put("mail.smtp.dsn.notify","SUCCESS,FAILURE,DELAY");
      prop.put("mail.smtp.dsn.ret",fullDsn?"FULL":"HDRS");
    }
    
    if ( debug ) {
      prop.put("mail.debug" , "true");
      // The password is removed only from a cloned copy used for printing; the session still
      // receives it.
      Properties shown = (Properties)prop.clone();
      shown.remove("mail.smtp.password");
      System.err.println("Properties: "+shown);
    }
    Session session;
    if ( smtpUser == null ) session = Session.getInstance(prop);
    else {
      session = Session.getDefaultInstance(prop, new Authenticator() {
        protected PasswordAuthentication getPasswordAuthentication() {
          return new PasswordAuthentication(smtpUser, smtpPassword);
        }
      });
    }
    
    session.setDebug(debug);

    MimeMessage msg = new JMimeMessage(session);
    // The parsed file replaces the empty message created above. Its sent date is reset, From and
    // To are replaced when given, and CC and BCC are cleared, so only the -to address (or the
    // file's own To) receives it.
    if ( mailFile != null ) {
      FileInputStream fis = new FileInputStream(mailFile);
      try {
        msg = new JMimeMessage(session,fis);
      }
      finally {
        fis.close();
      }
      msg.setSentDate(new Date());
      if ( from != null ) msg.setFrom(new InternetAddress(from));
      if ( to != null ) {
        InternetAddress[] ia = new InternetAddress[1];
        ia[0] = new InternetAddress(to);
        msg.setRecipients(Message.RecipientType.TO,ia);
      }
      msg.setRecipients(Message.RecipientType.CC,(InternetAddress[])null);
      msg.setRecipients(Message.RecipientType.BCC,(InternetAddress[])null);

    }
    else MailMessage.formatMessage(mm,msg);
    long t0 = System.currentTimeMillis();
    System.err.println("sending...");
    Transport.send(msg);
    System.err.println("sent in "+(System.currentTimeMillis()-t0)+" ms");
    if ( verbose ) System.out.println(mm.toString());
  }
  

  /**
   * Builds the message from the options exactly as put does, but writes it to the output file
   * (default mail.eml) instead of sending it.
   */
  public void writeMail() throws Exception {
    MailMessage mm = makeMail();
    if ( prop == null ) prop = System.getProperties();
    if ( output == null ) output = "mail.eml";
    
    File file = new File(output);
    mm.writeTo(file);
  }
  
  
  /**
   * Parses a stored message file (default mail.eml) and prints the MailMessage form of it to
   * standard output.
   */
  public void readMailFromFile() throws Exception {
    if ( output == null ) output = "mail.eml";
    
    File file = new File(output);
    MailMessage mm = new MailMessage(file,false,true);
    System.out.println(mm.toString());
  }


  public void extractFromMail() throws Exception {
    File file = new File(output);
    MailMessage mm = new MailMessage(file,true,false);

    File f = new File(file.getName()+"-content.txt");
    PrintWriter out = new PrintWriter(new FileOutputStream(f));
    out.print(mm.getText());
    out.flush();
    out.close();

    f = new File(file.getName()+"-content.html");
    out = new PrintWriter(new FileOutputStream(f));
    out.print(mm.getHtmlText());
    out.flush();
    out.close();

    for ( int i=0; i<mm.getAttachmentCount(); i++ ) {
      // Keeps only the last path element, so "dir/sub/report.pdf" is written as
      // "mail.eml-report.pdf" next to the other extracted files. A null name becomes the text
      // "null" in the file name.
      String name = baseName(mm.getAttachmentName(i));
      f = new File(file.getName()+"-"+name);
      FileUtility.CopyFile(mm.getAttachmentFile(i),f);
    }
  }
  
  
  /**
   * Re-sends a stored message only to the -to address: To, CC and BCC are cleared before the
   * single To is set. No SMTP authentication is configured here.
   */
  public void sendMailMessage() throws Exception {
    if ( output == null ) output = "mail.eml";
    File file = new File(output);
    MailMessage mm = new MailMessage(file,true);
    // Applies the -encoding option to the attachments of the stored message; no recipient or text
    // change is made to them.
    mm.setAttachmentTransferEncoding(encoding);
    mm.setTo(null);
    mm.setCc(null);
    mm.setBcc(null);
    mm.setToAddress(to);
    
    if ( prop == null ) prop = System.getProperties();
    
    if ( smtpHost != null ) prop.put("mail.smtp.host",smtpHost);
    if ( port > 0 ) prop.put("mail.smtp.port",""+port);
    
    Session session = Session.getInstance(prop);
    session.setDebug(debug);

    MimeMessage msg = new JMimeMessage(session);
    MailMessage.formatMessage(mm,msg);
    
    long t0 = System.currentTimeMillis();
    System.err.println("sending...");
    Transport.send(msg);
    System.err.println("sent in "+(System.currentTimeMillis()-t0)+" ms");
  }
  
  
  /**
   * Sends the stored file without changing it, so the recipients come from the file's own headers,
   * since Transport.send without an explicit list uses every recipient found in the message.
   */
  public void sendMailFromFile() throws Exception {
    if ( output == null ) output = "mail.eml";
    File file = new File(output);
    
    if ( prop == null ) prop = System.getProperties();
    
    if ( smtpHost != null ) prop.put("mail.smtp.host",smtpHost);
    if ( port > 0 ) prop.put("mail.smtp.port",""+port);
    
    Session session = Session.getInstance(prop);
    session.setDebug(debug);

    // The MimeMessage constructor parses the whole stream, so the file can be closed as soon as
    // construction ends, even when parsing fails.
    FileInputStream fis = new FileInputStream(file);
    MimeMessage msg;
    try {
      msg = new MimeMessage(session, fis);
    }
    finally {
      fis.close();
    }
    
    long t0 = System.currentTimeMillis();
    System.err.println("sending...");
    Transport.send(msg);
    System.err.println("sent in "+(System.currentTimeMillis()-t0)+" ms");
  }
  
  
  // keep only the last path element of a file name given in a mail
  private static String baseName(String name) {
    if ( name == null ) return null;
    return new File(name).getName();
  }


  /**
   * Leaves a null or pure-ASCII string as it is; any other string goes through MimeCodec.encode.
   */
  private String encodeIfNeeded(String s) {
    if ( isAscii(s) ) return s;
    return MimeCodec.encode(s);
  }

  
  /**
   * Any char above 127 fails the test; for example "café" is rejected because é is 233. A null
   * string counts as ASCII, so callers can pass an absent display name through unchanged.
   */
  private boolean isAscii(String s) {
    if ( s == null ) return true;
    for ( int i=0; i<s.length(); i++ ) {
      int c = s.charAt(i);
      if ( c > 127 ) return false;
    }
    return true;
  }
  
  
  /**
   * Turns the option fields into a MailMessage. It also writes the normalised From, To, CC, BCC,
   * Reply-To and subject back into their fields.
   */
  private MailMessage makeMail() throws Exception {
    MailMessage mm = new MailMessage();
    // A non-ASCII display name in From is encoded before the address is turned back into text. If
    // the string does not parse as a single address, the exception is ignored and the string is
    // used as given.
    if ( from != null ) {
      try {
        InternetAddress ia = new InternetAddress(from);
        String name = ia.getPersonal();
        name = encodeIfNeeded(name);
        ia.setPersonal(name);
        from = ia.toString();
      }
      catch (Exception e) {}
      // A string with a comma is split on commas. StringTokenizer drops empty pieces, so
      // "a@x,,b@y" gives two addresses, but it keeps the spaces around each piece.
      if ( from.indexOf(",") == -1 ) mm.setFromAddress(from);
      else {
        ArrayList<String> l = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(from,",");
        while ( st.hasMoreTokens() ) l.add(st.nextToken());
        mm.setFrom(l.toArray(new String[l.size()]));
      }
    }
    // To, CC, BCC and Reply-To are normalised with toUnicodeString when they parse as one address,
    // and then split on commas the same way as From.
    if ( to != null ) {
      try {
        InternetAddress ia = new InternetAddress(to);
        to = ia.toUnicodeString();
      }
      catch (Exception e) {}
      if ( to.indexOf(",") == -1 ) mm.setToAddress(to);
      else {
        ArrayList<String> l = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(to,",");
        while ( st.hasMoreTokens() ) l.add(st.nextToken());
        mm.setTo(l.toArray(new String[l.size()]));
      }
    }
    if ( cc != null ) {
      try {
        InternetAddress ia = new InternetAddress(cc);
        cc = ia.toUnicodeString();
      }
      catch (Exception e) {}
      if ( cc.indexOf(",") == -1 ) mm.setCcAddress(cc);
      else {
        ArrayList<String> l = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(cc,",");
        while ( st.hasMoreTokens() ) l.add(st.nextToken());
        mm.setCc(l.toArray(new String[l.size()]));
      }
    }
    if ( bcc != null ) {
      try {
        InternetAddress ia = new InternetAddress(bcc);
        bcc = ia.toUnicodeString();
      }
      catch (Exception e) {}
      if ( bcc.indexOf(",") == -1 ) mm.setBccAddress(bcc);
      else {
        ArrayList<String> l = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(bcc,",");
        while ( st.hasMoreTokens() ) l.add(st.nextToken());
        mm.setBcc(l.toArray(new String[l.size()]));
      }
    }
    if ( replyTo != null ) {
      try {
        InternetAddress ia = new InternetAddress(replyTo);
        replyTo = ia.toUnicodeString();
      }
      catch (Exception e) {}
      if ( replyTo.indexOf(",") == -1 ) mm.setReplyToAddress(replyTo);
      else {
        ArrayList<String> l = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(replyTo,",");
        while ( st.hasMoreTokens() ) l.add(st.nextToken());
        mm.setReplyTo(l.toArray(new String[l.size()]));
      }
    }
    if ( subject != null ) {
      // The subject is MIME-encoded only with -encode, and even then only when it holds non-ASCII
      // characters.
      if ( encode ) subject = encodeIfNeeded(subject);
      mm.setSubject(subject);
    }
    mm.setDate(new Date());
    mm.setAttachmentTransferEncoding(encoding);
    // The split happens at the first '=', so "X-Tag=a=b" adds header X-Tag with value "a=b".
    if ( headers != null ) {
      for ( int i=0; i<headers.size(); i++ ) {
        String h = headers.get(i);
        int eq = h.indexOf('=');
        if ( eq != -1 ) {
          String name = h.substring(0,eq);
          String v = h.substring(eq+1);
          mm.addHeader(name,v);
        }
      }
    }
    // A signature is added after a dashed separator line, unless it is "-". For example, text "Hi"
    // with signature "sig" gives "Hi", three newlines, the dashes, a newline, "sig" and a newline.
    // With neither option set the text stays null.
    StringBuilder sb = new StringBuilder();
    if ( text != null ) sb.append(text);
    if ( signature != null && ! "-".equals(signature) ) sb.append("\n\n\n----------------------------------------------\n").append(signature).append("\n");
    mm.setText(sb.length()>0?sb.toString():text);
    if ( attachement != null ) {
      StringTokenizer st = new StringTokenizer(attachement,",");
      while ( st.hasMoreTokens() ) {
        String mime = null;
        String s = st.nextToken();
        int col;
        // "doc.pdf:application/pdf" attaches doc.pdf with type application/pdf. Without a colon
        // the type is left null, and in every case the attachment is named after the file's last
        // path element.
        if ( (col=s.indexOf(':')) != -1 ) {
          mime = s.substring(col+1);
          s = s.substring(0,col);
        }
        File f = new File(s);
        mm.addAttachment(f.getName(),f,mime);
      }
    }
    if ( html != null ) {
      // The HTML body is stored with the -charset value when one is given; otherwise MailMessage
      // chooses the charset.
      if (charset == null) mm.setHtmlText(html);
      else mm.setHtmlText(html,charset);
    }
    if ( image != null ) {
      // Each comma-separated -image entry is passed to setImage in turn.
      StringTokenizer st = new StringTokenizer(image,",");
      while ( st.hasMoreTokens() ) mm.setImage(st.nextToken());
    }
    
    // The four fields are taken in order as from, to, subject and text to build a separate dated
    // message, which is then added to the outgoing one.
    if ( fwd != null ) {
      StringParser sp = new StringParser(fwd,",");
      MailMessage fmm = new MailMessage();
      fmm.setFromAddress(sp.nextToken());
      fmm.setToAddress(sp.nextToken());
      fmm.setSubject(sp.nextToken());
      fmm.setText(sp.nextToken());
      fmm.setDate(new Date());
      mm.addMailMessage(fmm);
    }
    if ( verbose ) System.err.println(mm);
    return mm;
  }
  
  
  /**
   * Receives mail through MailReader, passing it a MailAccount built from the connection options.
   * Progress and debug output go to standard error.
   */
  public void readMail() throws Exception {
    System.err.println("readMail: deleteAfterRead="+deleteAfterRead+" ssl="+ssl+" debug="+debug+" item="+item);
    MailAccount ma = new MailAccount();
    ma.setUser(user);
    ma.setPassword(passwd);
    ma.setProto(proto);
    ma.setHost(host);
    ma.setPort(port);
    ma.setMbox(mbox);
    ma.setSsl(ssl);
    ma.setDebugLevel(debug?1:0);
    // The account's address is built as user@host from the login name and the mail server name.
    ma.setEmail(ma.getUser()+"@"+ma.getHost());
    
    MailReader mailReader = new MailReader();
    mailReader.setPrintWriter(new PrintWriter(System.err,true));
    mailReader.setDebug(debug);
    // The output directory, including any missing parents, is created before MailReader writes
    // into it.
    if ( output != null ) {
      File dir = new File(output);
      dir.mkdirs();
      mailReader.setOutputDir(dir);
    }
    if ( deleteAfterRead ) {
      mailReader.setKeepMailAfterRead(false);
    }
    // 0 means -item was not given, so the reader keeps its own default.
    if ( item != 0 ) mailReader.setNbMailToRead(item);
    mailReader.receive(ma);
    
  }
  

  /**
   * Reads the folder directly through the JavaMail Store API and prints details of each message.
   * It optionally saves the contents under a local directory named after the folder, and marks
   * each message deleted when -delete is set.
   */
  public void readMailOld() throws Exception {
    if ( prop == null ) prop = System.getProperties();
    // mkdir creates only the last directory level; the saved files are written into this
    // directory.
    File mboxDir = new File(mbox); mboxDir.mkdir();
    long t0 = System.currentTimeMillis();
    Session session = Session.getInstance(prop);
    session.setDebug(debug);
    // A port of -1 leaves the protocol's default port in place.
    URLName url = new URLName(proto,host,port,mbox,user,passwd);
    Store store = session.getStore(url);
    store.connect();
    Folder folder = store.getDefaultFolder();
    if ( folder == null ) throw new IllegalArgumentException("No default folder");
    folder = folder.getFolder(mbox);
    if ( folder == null ) throw new IllegalArgumentException(mbox+": Invalid folder");
    System.out.println("Folder="+folder.getClass().getName()+" deleteAfterRead="+deleteAfterRead);

    // Read-write mode is needed only to set the DELETED flag.
    if ( deleteAfterRead ) folder.open(Folder.READ_WRITE);
    else folder.open(Folder.READ_ONLY);
    int totalMessages = folder.getMessageCount();
    System.out.println(totalMessages + " messages");

    // item bits: 1 = envelope, 2 = flags, 4 = content info
    FetchProfile fp = new FetchProfile();
    if ( (item&1)==1 ) fp.add(FetchProfile.Item.ENVELOPE);
    if ( (item&2)==2 ) fp.add(FetchProfile.Item.FLAGS);
    if ( (item&4)==4 ) fp.add(FetchProfile.Item.CONTENT_INFO);
    Message msgs[] = new Message[totalMessages];
    int newMess=0; 
    // JavaMail numbers messages from 1, hence idx+1. The saved files use the zero-based index i.
    for ( int idx=0; idx<totalMessages; idx++) {
        System.out.println("Message " + (idx+1));
        int i=idx;
        long t = System.currentTimeMillis();
        msgs[i] = folder.getMessage(idx+1);
        System.err.println("apres getMessage()...");
        Thread.currentThread().sleep(10000);

      if ( verbose ) {
        Address[] fromRec = msgs[i].getFrom();
        Address[] toRec = msgs[i].getRecipients(Message.RecipientType.TO);
        Address[] ccRec = msgs[i].getRecipients(Message.RecipientType.CC);
        Address[] bccRec = msgs[i].getRecipients(Message.RecipientType.BCC);
        System.out.println("Subject: " + msgs[i].getSubject());
        System.out.println("From: ");
        for ( int j=0; j<fromRec.length; j++ ) System.out.println("\t"+fromRec[j]);
        if ( toRec != null ) {
          System.out.println("To: ");
          for ( int j=0; j<toRec.length; j++ ) System.out.println("\t"+toRec[j]);
        }
        if ( ccRec != null ) {
          for ( int j=0; j<ccRec.length; j++ ) System.out.println("\t"+ccRec[j]);
        }
        if ( bccRec != null ) {
          for ( int j=0; j<bccRec.length; j++ ) System.out.println("\t"+bccRec[j]);
        }
        System.out.println("Date: " + msgs[i].getSentDate());
      }
        // The ID comes from the first source available: the folder's numeric UID (IMAP), else the
        // Message-ID header, else an MD5 digest of the first sender, the subject and the sent date
        // joined together.
        String uid=null;
        if ( folder instanceof UIDFolder ) {
          uid = ""+((UIDFolder)folder).getUID(msgs[i]);
          System.err.println("apres getUID() : "+uid);
        }
        else {
          String[] head = msgs[i].getHeader("message-id");
          if (head != null) uid = head[0];
          else {
            StringBuilder sb = new StringBuilder();
            if ( msgs[i].getFrom() != null ) {
              Address[] fromRec = msgs[i].getFrom();
              sb.append(fromRec[0].toString());
            }
            if ( msgs[i].getSubject() != null ) sb.append(msgs[i].getSubject());
            if ( msgs[i].getSentDate() != null ) sb.append(msgs[i].getSentDate().toString());
            uid = HexaBytes.MD5Digest(sb.toString());
          }
        }
        newMess++;
        if (header != null) {
          System.out.println("HEADER " + header);
          String[] head = msgs[i].getHeader(header);
          if (head != null) for (int ii=0; ii<head.length; ii++ ) System.out.println("\t"+head[ii]);
        }
        if ( verbose ) {
          Enumeration en = msgs[i].getAllHeaders();
          while ( en.hasMoreElements() ) {
            Header header = (Header)en.nextElement();
            System.out.println("\tHEADER " + header.getName() + " = " + header.getValue());
          }
        }
        // Bit 2 of item also turns on printing of each message's user and system flags.
        if ( (item&2)==2 ) {
          Flags flags = msgs[i].getFlags();
          if (flags != null) {
            String[] uf = flags.getUserFlags();
            for (int ii=0; ii<uf.length; ii++ ) System.out.println("\tUSER-FLAG: "+uf[ii]);
            Flags.Flag[] fl = flags.getSystemFlags();
            for (int ii=0; ii<fl.length; ii++ ) System.out.println("\tSYS-FLAG: "+fl[ii]);
          }
        }
        // With -ser the content object is serialized to mess_<i>.ser in the working directory, and
        // continue skips the rest of the loop body, including the delete marking below.
        if ( readAll ) {
          Object o = msgs[i].getContent();
          if ( serialize ) {
            System.err.println("O="+o.getClass().getName());
            Serialization.writeObject(o,"mess_"+i+".ser");
            continue;
          }
          else {
            // A plain-text body is written as message_<i>.eml in the mailbox directory; a
            // multipart body is split into separate files by saveMultiPart.
            if (msgs[i].isMimeType("text/plain")) {
            	FileWriter fw = new FileWriter(new File(mboxDir, "message_"+i+".eml"));
            	fw.write((String)o);
            	fw.close();
              if ( verbose ) System.out.println("text/plain: "+o);
            }
            else if (msgs[i].isMimeType("multipart/*")) {
              if ( verbose ) System.out.println("multipart...");
              Multipart mp = (Multipart)o;
              saveMultiPart(mp,""+i,mboxDir);
            }
            else if ( verbose ) System.out.println(msgs[i].getContentType());
          }
        }
        if ( deleteAfterRead ) {
          msgs[i].setFlag(Flags.Flag.DELETED, true);
          if ( verbose ) System.out.println("message "+i+" marked as DELETED");
        }
        System.out.println("Read in "+(System.currentTimeMillis()-t)+" ms. ---------------------");
      }
      // Only IMAP is expunged explicitly here; close(true) then also removes the marked messages
      // on close, which is how POP3 deletes them.
      if ( deleteAfterRead && "imap".equals(proto) ) {
        folder.expunge();
        if ( verbose ) System.out.println("Folder expunged");
      }
      folder.close(deleteAfterRead);
      System.out.println("Read "+newMess+" new messages in "+(System.currentTimeMillis()-t0)+" ms. ---------------------");
    }
    
  /**
   * Writes each part to its own file in mboxDir. The numbering is recursive: a multipart nested at
   * position 1 of message "3" is saved with index "3-1", giving for example message_3-1_0.txt.
   */
  private void saveMultiPart(Multipart mp, String msgIndex, File mboxDir) throws MessagingException,IOException {
    int cnt = mp.getCount();
    for ( int i=0; i<cnt; i++ ) {
    	Part part = mp.getBodyPart(i);
    	String sct = part.getContentType();
      if ( verbose ) System.out.println("\tcontent-type="+sct+" : "+part.getContent().getClass().getName());
    	if (part.getContent() instanceof Multipart) {
        saveMultiPart((Multipart)part.getContent(),msgIndex+"-"+i,mboxDir);
        continue;
      }
      // Only the base type decides the extension: text/plain goes to .txt, text/html goes to
      // .html, and any other type is copied byte for byte.
      ContentType ct = new ContentType(sct);
  		if ( ct.match("text/plain") ) {
  			FileWriter fw = new FileWriter(new File(mboxDir, "message_"+msgIndex+"_"+i+".txt"));
  			fw.write((String)part.getContent());
  			fw.close();
  		}
  		else if ( ct.match("text/html") ) {
  			FileWriter fw = new FileWriter(new File(mboxDir, "message_"+msgIndex+"_"+i+".html"));
  			fw.write((String)part.getContent());
  			fw.close();
  		}
  		else {
  			InputStream is = part.getInputStream();
  			byte[] buff = new byte[1024*4];
        String name = part.getFileName();
        // Without a file name the extension is taken from the subtype, so "image/png" gives
        // attachment_3_2.png. With a file name, its last path element is appended after a dash.
        if ( name == null ) {
          int slash = sct.lastIndexOf('/');
          if ( slash != -1 ) name = "."+sct.substring(slash+1);
          else name = "";
        }
        else name = "-"+baseName(name);
        File att = new File(mboxDir, "attachment_"+msgIndex+"_"+i+name);
  			FileOutputStream fos = null;
  			int len;
  			int total = 0;
  			try {
  				fos = new FileOutputStream(att);
  				// Copies in 4 KB blocks until read returns -1 at end of stream, counting the bytes
  				// copied for the verbose message.
  				while ( (len=is.read(buff)) > 0 ) {
  					fos.write(buff, 0, len);
  					total += len;
  				}
  				fos.flush();
  			}
  			finally {
  				if ( fos != null ) fos.close();
  				is.close();
  			}
  			if (verbose) System.out.println("\t\tAttachment "+att.getName()+" ("+total+" bytes)");
  		}
    }
  }

  /**
   * Builds the MimeMessage directly from the option fields without MailMessage. With attachments
   * the body is multipart; otherwise it is a single ISO-8859-1 text part.
   */
  public void sendMailOld() throws Exception {
    if ( prop == null ) prop = System.getProperties();
  
    if ( smtpHost != null ) prop.put("mail.smtp.host",smtpHost);
    if ( port > 0 ) prop.put("mail.smtp.port",""+port);

    Session session = Session.getDefaultInstance(prop,null);
    session.setDebug(debug);
    MimeMessage msg = new MimeMessage(session);
    if ( from != null ) {
      if ( from.indexOf(",") == -1 ) msg.setFrom(InternetAddress.parse(from)[0]);
      else {
        ArrayList l = new ArrayList();
        StringTokenizer st = new StringTokenizer(from,",");
        while ( st.hasMoreTokens() ) l.add(new InternetAddress(st.nextToken()));
        msg.addFrom((InternetAddress[])l.toArray(new InternetAddress[l.size()]));
      }
    }
    else msg.setFrom();
    if ( to != null ) {
      ArrayList l = new ArrayList();
      StringTokenizer st = new StringTokenizer(to,",");
      while ( st.hasMoreTokens() ) l.add(new InternetAddress(st.nextToken()));
      msg.setRecipients(Message.RecipientType.TO,(InternetAddress[])l.toArray(new InternetAddress[l.size()]));
    }
    if ( cc != null ) {
      ArrayList l = new ArrayList();
      StringTokenizer st = new StringTokenizer(cc,",");
      while ( st.hasMoreTokens() ) l.add(new InternetAddress(st.nextToken()));
      msg.setRecipients(Message.RecipientType.CC,(InternetAddress[])l.toArray(new InternetAddress[l.size()]));
    }
    if ( bcc != null ) {
      ArrayList l = new ArrayList();
      StringTokenizer st = new StringTokenizer(bcc,",");
      while ( st.hasMoreTokens() ) l.add(new InternetAddress(st.nextToken()));
      msg.setRecipients(Message.RecipientType.BCC,(InternetAddress[])l.toArray(new InternetAddress[l.size()]));
    }
    if ( subject != null ) msg.setSubject(subject);
    msg.setSentDate(new Date());

    if ( headers != null ) {
      for ( int i=0; i<headers.size(); i++ ) {
        String h = headers.get(i);
        int eq = h.indexOf('=');
        if ( eq != -1 ) {
          String name = h.substring(0,eq);
          String v = h.substring(eq+1);
          msg.addHeader(name,v);
        }
      }
    }
    // The text, when present, becomes the first part. Each file then gets its own part, with the
    // file's name and a content type guessed by FileDataSource.
    if ( attachement != null ) {
      Multipart mp = new MimeMultipart();
      if ( text != null ) {
        MimeBodyPart mbp = new MimeBodyPart();
        mbp.setText(text,"ISO-8859-1");
        mp.addBodyPart(mbp);
      }
      StringTokenizer st = new StringTokenizer(attachement,",");
      while ( st.hasMoreTokens() ) {
        File f = new File(st.nextToken());
        FileDataSource fds = new FileDataSource(f);
        MimeBodyPart mbp = new MimeBodyPart();
        mbp.setDataHandler(new DataHandler(fds));
        mbp.setFileName(f.getName());
        mp.addBodyPart(mbp);
      }
      msg.setContent(mp);
    }
    else {
      // Without attachments, "<br>" in the text becomes a newline, and a missing text is sent as
      // an empty body.
      if ( text == null ) text = "";
      else text = text.replaceAll("<br>","\n");
      msg.setText(text,"ISO-8859-1");
    }
    if ( verbose ) System.out.println("Sending <"+subject+"> to "+to);
    Transport.send(msg);
  }
  
  
  public String[] lookup(String emailAddress) throws Exception {
    String domain = emailAddress;
    if ( domain.indexOf('@') != -1 ) domain = domain.substring(domain.indexOf('@')+1);
    
    String[] mxEntries = null;
    
    Record[] records = new Lookup(domain, Type.MX).run();
    int nb = 0;
    if ( records != null ) {
      // The order of the entries, which is the order sendMail tries them in, comes from
      // MailDNSComparator.
      Arrays.sort(records,new MailDNSComparator());
      nb = records.length;
    }
    // A failed lookup (run returns null) and an empty answer both end here with
    // IllegalStateException.
    if ( nb == 0 ) throw new IllegalStateException(domain+": SMTP server not found");
      
    mxEntries = new String[nb];
    for (int i = 0; records != null && i < records.length; i++) {
      MXRecord mx = (MXRecord) records[i];
      // toString(true) drops the final dot of the DNS name, so the target can be used directly as
      // an SMTP host.
      mxEntries[i] = mx.getTarget().toString(true);
    }
    return mxEntries;
  }
  
  
  /**
   * Options that take a value match only when another argument follows, so a trailing "-to" with
   * no value is ignored. Unknown arguments are silently skipped, and a later repeat of an option
   * replaces the earlier value.
   */
  public void getOpts(String[] args) throws Exception {
    boolean toHtml=false;
    for ( int i=0; i<args.length; i++ ) {
      // -o is outside the else-if chain. After it consumes its value, that value is also compared
      // against the options below.
      if ( "-o".equals(args[i]) && i<args.length-1 ) operation = args[++i];
      
      if ( "-smtp".equals(args[i]) && i<args.length-1 ) {
        // "nosmtp" sets the host to null, which makes sendMail look up MX records for the -to
        // domain.
        smtpHost = args[++i];
        if ("nosmtp".equals(smtpHost)) smtpHost=null;
      }
      else if ( "-smtpu".equals(args[i]) && i<args.length-1 ) smtpUser = args[++i];
      else if ( "-smtpp".equals(args[i]) && i<args.length-1 ) smtpPassword = args[++i];
      else if ( "-from".equals(args[i]) && i<args.length-1 ) from = args[++i];
      else if ( "-to".equals(args[i]) && i<args.length-1 ) to = args[++i];
      else if ( "-replyto".equals(args[i]) && i<args.length-1 ) replyTo = args[++i];
      else if ( "-cc".equals(args[i]) && i<args.length-1 ) cc = args[++i];
      else if ( "-bcc".equals(args[i]) && i<args.length-1 ) bcc = args[++i];
      else if ( "-subject".equals(args[i]) && i<args.length-1 ) subject = args[++i];
      else if ( "-text".equals(args[i]) && i<args.length-1 ) text = args[++i];
      else if ( "-signature".equals(args[i]) && i<args.length-1 ) signature = args[++i];
      else if ( "-html".equals(args[i]) && i<args.length-1 ) html = args[++i];
      else if ( "-charset".equals(args[i]) && i<args.length-1 ) charset = args[++i];
      else if ( "-fhtml".equals(args[i]) && i<args.length-1 ) html = new String(FileContent.getContent(new File(args[++i])));
      else if ( "-2html".equals(args[i]) ) toHtml=true;
      else if ( "-image".equals(args[i]) && i<args.length-1 ) image = args[++i];
      else if ( "-encoding".equals(args[i]) && i<args.length-1 ) encoding = args[++i];
      else if ( "-cid".equals(args[i]) && i<args.length-1 ) cid = args[++i];
      else if ( "-header".equals(args[i]) && i<args.length-1 ) {
        if (headers==null) headers=new ArrayList<String>();
        headers.add(args[++i]);
      }
      else if ( "-att".equals(args[i]) && i<args.length-1 ) attachement = args[++i];
      else if ( "-prop".equals(args[i]) && i<args.length-1 ) {
        // Each -prop replaces any earlier set entirely, and the loaded properties are used instead
        // of the system properties.
        prop = new Properties();
        prop.load(new FileInputStream(args[++i]));
      }
      else if ( "-proto".equals(args[i]) && i<args.length-1 ) proto = args[++i];
      else if ( "-mbox".equals(args[i]) && i<args.length-1 ) mbox = args[++i];
      else if ( "-h".equals(args[i]) && i<args.length-1 ) host = args[++i];
      else if ( "-P".equals(args[i]) && i<args.length-1 ) port = Integer.parseInt(args[++i]);
      else if ( "-u".equals(args[i]) && i<args.length-1 ) user = args[++i];
      else if ( "-p".equals(args[i]) && i<args.length-1 ) passwd = args[++i];
      else if ( "-delete".equals(args[i]) ) deleteAfterRead = true;
      else if ( "-v".equals(args[i]) ) verbose = true;
      else if ( "-ssl".equals(args[i]) ) ssl = true;
      else if ( "-all".equals(args[i]) ) readAll = true;
      else if ( "-D".equals(args[i]) || "-d".equals(args[i]) ) debug = true;
      else if ( "-ser".equals(args[i]) ) serialize = true;
      else if ( "-rfc822".equals(args[i]) ) useRfc822 = true;
      else if ( "-item".equals(args[i]) && i<args.length-1 ) item = Integer.parseInt(args[++i]);
      else if ( "-fwd".equals(args[i]) && i<args.length-1 ) fwd = args[++i];
      else if ( "-out".equals(args[i]) && i<args.length-1 ) output = args[++i];
      else if ( "-f".equals(args[i]) && i<args.length-1 ) output = args[++i];
      else if ( "-F".equals(args[i]) && i<args.length-1 ) mailFile = args[++i];
      else if ( "-encode".equals(args[i]) ) encode = true;
      else if ( "-dsn".equals(args[i]) ) dsn = true;
      else if ( "-fulldsn".equals(args[i]) ) {dsn = fullDsn = true;}
      else if ( "-?".equals(args[i]) || "-help".equals(args[i]) ) usage();
    }
    // -2html is applied after the loop, so it converts the HTML text whether it appears before or
    // after -html or -fhtml.
    if ( toHtml && html!=null ) html = StringUtility.ToHtml(html);
  }

  /**
   * Prints the help text and sets exit, so main stops before dispatching when help is requested
   * through getOpts.
   */
  void usage() {
    System.out.println("usage: Mail -o <put|send|get|rcv> [-v (verbose)][-d (debug)] Parameters");
    System.out.println("put/send parameters:");
    System.out.println("    [-smtp host (or 'nosmtp' to use MxDns)][-P port]<-to mailAddr>[-subject txt][-text txt]");
    System.out.println("    [-from mailAddr][-cc mailAddr][-bcc mailAddr][-replyto mailAddr][-subject txt][-text txt][-header header=value]");
    System.out.println("    [-att attachement_file][-prop properties_file][-signature text]");
    System.out.println("put parameters:");
    System.out.println("    [-html html_content][-fhtml html_file][-image image_file][-cid cid]");
    System.out.println("get/receive parameters:");
    System.out.println("    <-h host>[-P port]<-u user><-p password>[-proto <pop3 (default)|imap>][-ssl]");
    System.out.println("    [-mbox mailbox (default 'INBOX')][-delete (deleteAfterRead)][-out file/dir]");
    System.out.println("    [-item <+nbMsg | -nbMsg (from the end)>]");
    exit = true;
  }
  

}/* end of class Mail */
