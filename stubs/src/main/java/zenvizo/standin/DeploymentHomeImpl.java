/*
 * Stands in for the application server's deployment service home (mgmt/Deploy): create() gives
 * a new DeploymentImpl session on the stand-in's base folder.
 */
package zenvizo.standin;

import java.rmi.RemoteException;


import zenvizo.server.system.deploy.Deployment;
import zenvizo.server.system.deploy.DeploymentHome;

public class DeploymentHomeImpl extends StandInHome implements DeploymentHome {

    StandInServer server;

    public DeploymentHomeImpl(StandInServer server) {
        this.server = server;
    }

    public Deployment create() throws RemoteException {
        DeploymentImpl d = new DeploymentImpl(this);
        StandInServer.export(d);
        return d;
    }
}
