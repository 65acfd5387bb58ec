/*
 * Every configuration getter returns a String array and its setter takes one back. The whole-file
 * setters return a long, and the per-name principals setter returns a String.
 */
package zenvizo.server.system.deploy;

import java.rmi.RemoteException;
import java.util.Map;

import javax.ejb.EJBObject;

import zenvizo.server.deploy.runtime.DeployedObject;

/**
 * The deployment service. Configuration files travel as XML text cut by StringUtility.ToArray;
 * archives stream through startCommand, available/read or write, and endCommand.
 */
public interface Deployment extends EJBObject {

    /**
     * Returns a String id, which endTransaction later takes back along with a command.
     */
    String beginTransaction() throws RemoteException;

    /**
     * Closes the transaction named by id with the command cmd and answers with a Map.
     */
    Map endTransaction(String id, String cmd) throws RemoteException;

    String[] getZenvizoServerAsString() throws RemoteException;

    long setZenvizoServerAsString(String[] xml) throws RemoteException;

    String[] getPrincipalsAsString() throws RemoteException;

    long setPrincipalsAsString(String[] xml) throws RemoteException;

    /**
     * Per-name form of the principals getter. Its setter below returns a String instead of a long.
     */
    String[] getPrincipalsAsString(String name) throws RemoteException;

    String setPrincipalsAsString(String name, String[] xml) throws RemoteException;

    String[] getDeployedModulesAsString() throws RemoteException;

    String[] getResourcesAsString() throws RemoteException;

    long setResourcesAsString(String[] xml) throws RemoteException;

    String[] getLicenseConfigAsString() throws RemoteException;

    long setLicenseConfigAsString(String[] xml) throws RemoteException;

    String[] getJmsServerConfigAsString() throws RemoteException;

    long setJmsServerConfigAsString(String[] xml) throws RemoteException;

    String[] getQuartzServerConfigAsString() throws RemoteException;

    long setQuartzServerConfigAsString(String[] xml) throws RemoteException;

    String[] getFailOverConfigAsString() throws RemoteException;

    long setFailOverConfigAsString(String[] xml) throws RemoteException;

    /**
     * Generic entry point: it takes any object and a command name and returns any object.
     */
    Object command(Object obj, String command) throws RemoteException;

    /**
     * Opens a streamed exchange for one module and an operation name. available, read or write,
     * and endCommand follow it.
     */
    void startCommand(DeployedObject obj, String opName) throws RemoteException;

    int available() throws RemoteException;

    byte[] read() throws RemoteException;

    void write(byte[] buf, int off, int len) throws RemoteException;

    /**
     * Returns a String array reporting on the application.
     */
    String[] checkApplication() throws RemoteException;

    void endCommand(String cmd) throws RemoteException;
}
