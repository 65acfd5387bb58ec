package zenvizo.client;

import javax.ejb.EJBHome;
import javax.ejb.HomeHandle;

/**
 * A serializable reference to an ACP home stub.
 */
public class AcpHomeHandle implements HomeHandle {

    private static final long serialVersionUID = 1L;

    AcpEJBHome home;

    public AcpHomeHandle(AcpEJBHome home) {
        this.home = home;
    }

    public EJBHome getEJBHome() {
        return home;
    }
}
