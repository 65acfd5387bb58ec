package zenvizo.license;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The server's licence service, bound as "license" in its RMI registry.
 */
public interface LicenseService extends Remote {

    /**
     * Returns a description of the server's licence, or throws LicenseException when it is refused.
     */
    String checkLicense() throws LicenseException, RemoteException;
}
