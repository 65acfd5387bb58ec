package zenvizo.tools;

import java.io.PrintWriter;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.resource.spi.ResourceAllocationException;

import zenvizo.connector.data.AbstractManagerRepository;
import zenvizo.connector.data.ManagerRepository;
import zenvizo.connector.data.MessageManager;
import zenvizo.record.DomDbManagerRepository;
import zenvizo.record.DomMessageManager;
import zenvizo.server.system.data.DomDataEngineManager;
import zenvizo.server.system.data.DomDataEngineManagerEJB;

/**
 * Runs the data engine outside a container; the EJBObject methods below return fixed values.
 */
public class StandaloneDomDataEngineManager extends DomDataEngineManagerEJB implements DomDataEngineManager {

  DomMessageManager messageManager = new DomMessageManager();
  
  /** bean initialization: read standalone */
  public void initialize() throws ResourceAllocationException {
    // conn is inherited. The repository's message qualifiers become the standalone map, and debug
    // output goes to stderr with auto-flush.
    ManagerRepository mr = new DomDbManagerRepository(conn);
    ((AbstractManagerRepository)mr).setDebugWriter(new PrintWriter(System.err,true));
    messageManager.setManagerRepository(mr);
    messageManager.setStandaloneMap(mr.readMessageQualifier());
  } 

  /** get message engine manager */
  public MessageManager getMessageManager() {
    return messageManager;
  }  

  /** local implementation */
  public void reloadDE() throws RemoteException {
    // Clears the map before re-reading it. A failed reload is thrown to the caller, leaving the map
    // as the reset left it.
    messageManager.resetStandalone();
    try {
      initialize();
    } catch(ResourceAllocationException e) {
      throw new RemoteException(e.getMessage(), e);
    }
  }   
 
  /** standard EJBObject implementation */
  public boolean isIdentical(EJBObject ejb) {
    // Any two objects compare identical; handle, key and home are always null.
    return true;
  }
  public Handle getHandle() {
    return null;
  }     
  public void remove() {
  }  
  public  Object getPrimaryKey() {return null;}
  public EJBHome getEJBHome() {return null;}
}
