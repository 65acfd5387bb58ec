package zenvizo.util;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

/**
 * MIME encoding of header text.
 */
public class MimeCodec {

  /** The text as RFC 2047 encoded words in UTF-8, for a subject or a display name. */
  public static String encode(String s) {
    try {
      return MimeUtility.encodeWord(s, "UTF-8", null);
    }
    catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
