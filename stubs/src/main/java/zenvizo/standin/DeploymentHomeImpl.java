/*
 * Stands in for the application server's deployment service home (mgmt/Deploy): create() gives
 * a new DeploymentImpl session on the stand-in's base folder.
 */
package zenvizo.standin;

import java.rmi.RemoteException;

import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;

import zenvizo.server.system.deploy.Deployment;
import zenvizo.server.system.deploy.DeploymentHome;

public class DeploymentHomeImpl implements DeploymentHome {

    StandInServer server;

    public DeploymentHomeImpl(StandInServer server) {
        this.server = server;
    }

    public Deployment create() throws RemoteException {
        DeploymentImpl d = new DeploymentImpl(server);
        StandInServer.export(d);
        return d;
    }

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
