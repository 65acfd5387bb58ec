package zenvizo.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import zenvizo.convert.BinaryHex;

/**
 * Digests as hexadecimal text.
 */
public class HexaBytes {

  /** The MD5 digest of the text's UTF-8 bytes, in lower-case hex. */
  public static String MD5Digest(String s) {
    try {
      byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
      return BinaryHex.convert(d).toLowerCase();
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
