/*
 * Stands in for the application server's EJB session object support: the EJBObject methods that
 * the stand-in's sessions (DeploymentImpl, ManagementImpl) share. A session knows the home that
 * created it, has no primary key or handle, is identical to itself only, and remove() unexports it.
 */
package zenvizo.standin;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;

public abstract class StandInSession<H extends EJBHome> {

    H home;

    protected StandInSession(H home) {
        this.home = home;
    }

    public EJBHome getEJBHome() {
        return home;
    }

    public Object getPrimaryKey() throws RemoteException {
        throw new RemoteException("a session has no primary key");
    }

    public void remove() throws RemoteException {
        StandInServer.unexport(this);
    }

    public Handle getHandle() throws RemoteException {
        throw new RemoteException("no handle on the stand-in");
    }

    public boolean isIdentical(EJBObject obj) {
        return obj == this;
    }
}
