/*
 * Remote interface of the data engine: it hands out a MessageManager and reloads the engine.
 */
package zenvizo.server.system.data;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

import zenvizo.connector.data.MessageManager;

/**
 * The data engine's remote interface.
 */
public interface DomDataEngineManager extends EJBObject {

  public MessageManager getMessageManager() throws RemoteException;

  public void reloadDE() throws RemoteException;
}
