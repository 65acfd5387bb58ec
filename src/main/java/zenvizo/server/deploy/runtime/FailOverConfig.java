package zenvizo.server.deploy.runtime;

/**
 * The fail-over config of a cluster (the file server.xml's failOverConfig names).
 */
public class FailOverConfig {

    boolean autoEnable;
    FailoverServer[] server = new FailoverServer[0];

    public boolean getAutoEnable() {
        return autoEnable;
    }

    public void setAutoEnable(boolean autoEnable) {
        this.autoEnable = autoEnable;
    }

    public FailoverServer[] getServer() {
        return server;
    }

    public void setServer(FailoverServer[] server) {
        this.server = server;
    }

}
