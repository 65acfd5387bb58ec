package zenvizo.server.system.deploy;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home of the deployment service, bound as mgmt/Deploy.
 */
public interface DeploymentHome extends EJBHome {

    Deployment create() throws CreateException, RemoteException;
}
