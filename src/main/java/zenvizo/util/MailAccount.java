/*
 * A plain bean with one getter and one setter per field and no checks, so any value, null
 * included, is stored as given.
 */
package zenvizo.util;

/**
 * A mailbox to read: protocol (pop3 or imap), host, port (-1 the protocol's default), SSL, user,
 * password and folder.
 */
public class MailAccount {
  /**
   * user, password, host and email start as null, debugLevel as 0 and ssl as false; only proto,
   * port and mbox have non-empty defaults.
   */
  String user;
  String password;
  String proto = "pop3";
  String host;
  int port = -1;
  String mbox = "INBOX";
  boolean ssl;
  int debugLevel;
  String email;

  public MailAccount() {
  }

  public String getUser() { return user; }
  public void setUser(String user) { this.user = user; }
  public String getPassword() { return password; }
  public void setPassword(String password) { this.password = password; }
  public String getProto() { return proto; }
  public void setProto(String proto) { this.proto = proto; }
  public String getHost() { return host; }
  public void setHost(String host) { this.host = host; }
  public int getPort() { return port; }
  public void setPort(int port) { this.port = port; }
  public String getMbox() { return mbox; }
  public void setMbox(String mbox) { this.mbox = mbox; }
  public boolean getSsl() { return ssl; }
  public void setSsl(boolean ssl) { this.ssl = ssl; }
  public int getDebugLevel() { return debugLevel; }
  public void setDebugLevel(int debugLevel) { this.debugLevel = debugLevel; }
  public String getEmail() { return email; }
  public void setEmail(String email) { this.email = email; }
}
