package zenvizo.client;

import java.lang.reflect.Proxy;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.ejb.Handle;

/**
 * A remote object created on the server: the URL of its home, its id there and the name of its
 * remote interface. getEJBObject gives a proxy of that interface whose calls go over ACP.
 */
public class AcpHandle implements Handle {

    private static final long serialVersionUID = 1L;

    String url;
    Object objectId;
    String remoteInterface;

    public AcpHandle(String url, Object objectId, String remoteInterface) {
        this.url = url;
        this.objectId = objectId;
        this.remoteInterface = remoteInterface;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Object getObjectId() {
        return objectId;
    }

    public EJBObject getEJBObject() throws RemoteException {
        try {
            Class iface = Class.forName(remoteInterface, true, Thread.currentThread().getContextClassLoader());
            return (EJBObject) Proxy.newProxyInstance(iface.getClassLoader(), new Class[] {iface}, new AcpEJBObject(this, iface));
        } catch (ClassNotFoundException e) {
            throw new RemoteException(remoteInterface + " not found", e);
        }
    }

    public boolean equals(Object o) {
        return o instanceof AcpHandle && url.equals(((AcpHandle) o).url) && objectId.equals(((AcpHandle) o).objectId);
    }

    public int hashCode() {
        return objectId.hashCode();
    }
}
