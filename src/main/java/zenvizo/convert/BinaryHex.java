package zenvizo.convert;

/**
 * Bytes as hex digits.
 */
public class BinaryHex {

  static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

  /** two upper-case hex digits a byte, e.g. {0x0A, (byte) 0xFF} gives "0AFF" */
  public static String convert(byte[] b) {
    StringBuffer sb = new StringBuffer(b.length * 2);
    for (int i = 0; i < b.length; i++) {
      sb.append(DIGITS[(b[i] >> 4) & 0x0F]);
      sb.append(DIGITS[b[i] & 0x0F]);
    }
    return sb.toString();
  }
}
