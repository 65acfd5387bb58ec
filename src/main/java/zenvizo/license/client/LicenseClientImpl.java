/*
 * Parses the -url argument, looks up the licence service bound as "license" under that RMI address
 * and prints whether the licence was accepted, refused or the server could not be reached.
 */
package zenvizo.license.client;

import java.rmi.Naming;

import zenvizo.license.LicenseException;
import zenvizo.license.LicenseService;

/**
 * Asks the licence service of the server at -url rmi://host:port and prints its answer.
 */
public class LicenseClientImpl {

    public static void main(String[] args) {
        String url = null;
        // The bound stops one short of the end so that a "-url" always has a value after it; a
        // trailing "-url" is ignored, and when it appears twice the last one wins.
        for (int i = 0; i < args.length - 1; i++) {
            if ("-url".equals(args[i])) {
                url = args[++i];
            }
        }
        if (url == null) {
            System.err.println("usage: LicenseClientImpl -url rmi://host:port");
            return;
        }
        try {
            LicenseService service = (LicenseService) Naming.lookup(url + "/license");
            System.out.println("License valid: " + service.checkLicense());
        } catch (LicenseException e) {
            System.out.println("License refused: " + e.getMessage());
        } catch (Exception e) {
            // Any other failure, including a failed lookup or a RemoteException, is reported as
            // unreachable.
            System.out.println("License server not reachable at " + url + ": " + e);
        }
    }
}
