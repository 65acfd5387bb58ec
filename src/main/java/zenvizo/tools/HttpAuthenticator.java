/*
 * Supplies the same user and password to every java.net authentication callback, whatever the host
 * or scheme.
 */
package zenvizo.tools;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers every authentication request with one user and password.
 */
public class HttpAuthenticator extends Authenticator {

	String user, password;

	public HttpAuthenticator(String user, String password) {
		this.user = user;
		this.password = password;
	}

	protected PasswordAuthentication getPasswordAuthentication() {
		// A null password is sent as an empty one instead of failing in toCharArray.
		return new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray());
	}
}
