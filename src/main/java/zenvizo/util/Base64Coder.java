package zenvizo.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 of text, as SMTP AUTH LOGIN exchanges it: "Username:" gives "VXNlcm5hbWU6".
 */
public class Base64Coder {

	public static String encode(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	public static String decode(String s) {
		return new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
	}
}
