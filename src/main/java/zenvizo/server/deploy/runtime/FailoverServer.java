package zenvizo.server.deploy.runtime;

/**
 * A server of a fail-over cluster and the port of its status page.
 */
public class FailoverServer {

    String name;
    int port;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

}
