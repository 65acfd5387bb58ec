/*
 * Client stub that stands in for the J2EE management home over ACP, so create goes through the URL
 * given to the constructor.
 */
package zenvizo.server.system.management;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.management.j2ee.Management;
import javax.management.j2ee.ManagementHome;

import zenvizo.client.AcpEJBHome;

/**
 * ACP client stub of the J2EE management EJB's home (acp:// or http(s)://...#mgmt/MEJB).
 */
public class ZenvizoManagementHomeAcpStub extends AcpEJBHome implements ManagementHome {

    public ZenvizoManagementHomeAcpStub(String url) {
        // Passes the URL along with the home and remote interface types, which AcpEJBHome receives
        // for the calls made through it.
        super(url, ManagementHome.class, Management.class);
    }

    public Management create() throws CreateException, RemoteException {
        // Calls remote method "create" with null for both remaining arguments, and casts the
        // result to Management. Any other result type throws ClassCastException.
        return (Management) invoke("create", null, null);
    }
}
