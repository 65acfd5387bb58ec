package zenvizo.server.system.deploy;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

import zenvizo.client.AcpEJBHome;

/**
 * ACP client stub of the deployment service's home (acp:// or http(s)://...#mgmt/Deploy).
 */
public class DeploymentHomeAcpStub extends AcpEJBHome implements DeploymentHome {

    public DeploymentHomeAcpStub(String url) {
        super(url, DeploymentHome.class, Deployment.class);
    }

    public Deployment create() throws CreateException, RemoteException {
        return (Deployment) invoke("create", null, null);
    }
}
