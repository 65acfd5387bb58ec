package zenvizo.record;

import java.util.HashMap;
import java.util.Map;

import zenvizo.connector.data.ManagerRepository;
import zenvizo.connector.data.MessageManager;

/**
 * Message manager; standalone, its qualifiers come from a map read from the repository.
 */
public class DomMessageManager implements MessageManager {

  ManagerRepository managerRepository;
  Map standaloneMap = new HashMap();

  public void setManagerRepository(ManagerRepository mr) {
    managerRepository = mr;
  }

  public void setStandaloneMap(Map m) {
    standaloneMap = m;
  }

  /** forgets the qualifiers read so far */
  public void resetStandalone() {
    standaloneMap = new HashMap();
  }

  public String getMessageQualifier(String name) {
    return (String) standaloneMap.get(name);
  }
}
