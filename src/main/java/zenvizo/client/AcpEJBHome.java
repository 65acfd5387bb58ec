/*
 * Client side of a session bean's home reached over ACP: subclasses send their home methods to the
 * url through invoke, while the metadata and home handle are built locally from the stored
 * interfaces.
 */
package zenvizo.client;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;

/**
 * Base of the ACP home stubs: url names the home (acp://host:port/name or
 * http(s)://host:port/acp/servlet/AcpConverter/local#name); each home method is sent with invoke.
 */
public class AcpEJBHome implements EJBHome, Serializable {

    private static final long serialVersionUID = 1L;

    protected String url;
    protected Class homeInterface;
    protected Class remoteInterface;

    public AcpEJBHome(String url, Class homeInterface, Class remoteInterface) {
        this.url = url;
        this.homeInterface = homeInterface;
        this.remoteInterface = remoteInterface;
    }

    /**
     * Each call builds a fresh AcpMethod with no object id set, so the call addresses the home
     * named by url.
     */
    protected Object invoke(String name, Class[] types, Object[] args) throws RemoteException {
        return new AcpMethod(name, types, args).invoke(url);
    }

    public EJBMetaData getEJBMetaData() {
        return new AcpEJBMetaData(this, homeInterface, remoteInterface);
    }

    public HomeHandle getHomeHandle() {
        return new AcpHomeHandle(this);
    }

    /**
     * Removal goes through the handle's proxy, whose remove is sent over ACP to that object.
     */
    public void remove(Handle handle) throws RemoteException, RemoveException {
        handle.getEJBObject().remove();
    }

    public void remove(Object primaryKey) throws RemoteException, RemoveException {
        throw new RemoveException("a session bean has no primary key");
    }
}
