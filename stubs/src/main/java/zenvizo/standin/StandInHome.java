/*
 * Stands in for the application server's EJB home support: the home methods that the stand-in's
 * homes (DeploymentHomeImpl, ManagementHomeImpl) do not serve.
 */
package zenvizo.standin;

import java.rmi.RemoteException;

import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;

public abstract class StandInHome {

    public EJBMetaData getEJBMetaData() throws RemoteException {
        throw new RemoteException("no meta data on the stand-in");
    }

    public HomeHandle getHomeHandle() throws RemoteException {
        throw new RemoteException("no home handle on the stand-in");
    }

    public void remove(Handle handle) throws RemoveException {
        throw new RemoveException("not supported by the stand-in");
    }

    public void remove(Object primaryKey) throws RemoveException {
        throw new RemoveException("not supported by the stand-in");
    }
}
