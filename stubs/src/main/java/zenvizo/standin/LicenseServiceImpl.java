/*
 * Stands in for the application server's licence service (bound as "license"): it grants no
 * licence, so every check is refused.
 */
package zenvizo.standin;

import zenvizo.license.LicenseException;
import zenvizo.license.LicenseService;

public class LicenseServiceImpl implements LicenseService {

    StandInServer server;

    public LicenseServiceImpl(StandInServer server) {
        this.server = server;
    }

    public String checkLicense() throws LicenseException {
        throw new LicenseException("no valid licence for " + server.getConf().getDomainName() + ":" + server.getConf().getName()
            + " (the stand-in grants none)");
    }
}
