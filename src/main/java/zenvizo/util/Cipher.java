package zenvizo.util;

import java.nio.charset.StandardCharsets;

/**
 * Decrypts the passwords stored encrypted in principals.xml: the UTF-8 bytes of the text
 * XORed with the key's bytes in turn, written as hexadecimal digits.
 */
public class Cipher {

    /**
     * Throws IllegalArgumentException when data is not an even count of hexadecimal digits.
     */
    public static String decrypt(String key, String data) {
        if (data.length() % 2 != 0) {
            throw new IllegalArgumentException("not an encrypted text: " + data);
        }
        byte[] b = new byte[data.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = Character.digit(data.charAt(2 * i), 16);
            int lo = Character.digit(data.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not an encrypted text: " + data);
            }
            b[i] = (byte) ((hi << 4) | lo);
        }
        return new String(xor(key, b), StandardCharsets.UTF_8);
    }

    static byte[] xor(String key, byte[] data) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ k[i % k.length]);
        }
        return out;
    }
}
