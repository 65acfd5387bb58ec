package zenvizo.server.deploy.runtime;

/**
 * The HTTP connector of the server.
 */
public class TomcatConfig {

    int httpPort;

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

}
