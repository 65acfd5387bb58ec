/*
 * Server settings: a name, a domain name, the RMI registry, the HTTP connector, a fail-over config
 * path and the ACP port. The second constructor fills this same object from a server.xml file
 * through FileUtility.ReadFromXml, and setters change values afterwards.
 */
package zenvizo.server.deploy.runtime;

import java.io.File;
import java.io.IOException;

import zenvizo.util.FileUtility;

/**
 * The server's configuration (conf/server.xml). failOverConfig is the path of a fail-over
 * config, absolute or relative to zenvizo.base, or null; acpPort is the port of the ACP endpoint over TCP.
 */
public class ZenvizoServer {

    String name;
    String domainName;
    RmiObjectRegistry rmiObjectRegistry;
    TomcatConfig tomcatConfig;
    String failOverConfig;
    int acpPort;

    /**
     * Leaves every field at its default: null references and 0 for acpPort.
     */
    public ZenvizoServer() {
    }

    /**
     * Reads a server.xml file.
     */
    public ZenvizoServer(String serverXmlPath) throws IOException {
        try {
            // Reads the file straight into this instance's properties, so the object is only
            // usable if the read returns normally.
            FileUtility.ReadFromXml(new File(serverXmlPath), this);
        } catch (IOException e) {
            // IOException is rethrown unchanged, so callers see the original I/O error. It must be
            // caught before Exception, which would otherwise wrap it again.
            throw e;
        } catch (RuntimeException e) {
            // Unchecked exceptions also pass through unchanged, keeping their own type.
            throw e;
        } catch (Exception e) {
            // Any other checked exception becomes an IOException whose message starts with the
            // path, such as "conf/server.xml: ..." followed by the original message, and which
            // keeps the original as its cause.
            throw new IOException(serverXmlPath + ": " + e.getMessage(), e);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public RmiObjectRegistry getRmiObjectRegistry() {
        return rmiObjectRegistry;
    }

    public void setRmiObjectRegistry(RmiObjectRegistry rmiObjectRegistry) {
        this.rmiObjectRegistry = rmiObjectRegistry;
    }

    public TomcatConfig getTomcatConfig() {
        return tomcatConfig;
    }

    public void setTomcatConfig(TomcatConfig tomcatConfig) {
        this.tomcatConfig = tomcatConfig;
    }

    public String getFailOverConfig() {
        return failOverConfig;
    }

    public void setFailOverConfig(String failOverConfig) {
        this.failOverConfig = failOverConfig;
    }

    public int getAcpPort() {
        return acpPort;
    }

    public void setAcpPort(int acpPort) {
        this.acpPort = acpPort;
    }
}
