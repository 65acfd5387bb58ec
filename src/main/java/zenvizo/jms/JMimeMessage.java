package zenvizo.jms;

import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * The MimeMessage the mail tools send: a new one, or one read from an .eml stream.
 */
public class JMimeMessage extends MimeMessage {

  public JMimeMessage(Session session) {
    super(session);
  }

  public JMimeMessage(Session session, InputStream is) throws MessagingException {
    super(session, is);
  }
}
