package zenvizo.connector.data;

/**
 * The data engine's message manager.
 */
public interface MessageManager {

  /** qualifier of a message, null when unknown */
  public String getMessageQualifier(String name);
}
