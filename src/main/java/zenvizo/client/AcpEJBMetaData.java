/*
 * Answers the EJBMetaData questions from the home and interfaces given at construction, and always
 * describes a session bean that is not stateless and has no primary key class.
 */
package zenvizo.client;

import java.io.Serializable;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;

/**
 * Meta data of a session bean reached over ACP.
 */
public class AcpEJBMetaData implements EJBMetaData, Serializable {

    private static final long serialVersionUID = 1L;

    EJBHome home;
    Class homeInterface;
    Class remoteInterface;

    public AcpEJBMetaData(EJBHome home, Class homeInterface, Class remoteInterface) {
        this.home = home;
        this.homeInterface = homeInterface;
        this.remoteInterface = remoteInterface;
    }

    public EJBHome getEJBHome() {
        return home;
    }

    public Class getHomeInterfaceClass() {
        return homeInterface;
    }

    public Class getRemoteInterfaceClass() {
        return remoteInterface;
    }

    /**
     * A session bean has no primary key, so there is no class to report.
     */
    public Class getPrimaryKeyClass() {
        return null;
    }

    public boolean isSession() {
        return true;
    }

    public boolean isStatelessSession() {
        return false;
    }
}
