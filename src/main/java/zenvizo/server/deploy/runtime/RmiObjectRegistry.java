package zenvizo.server.deploy.runtime;

import zenvizo.server.deploy.ConfigProperty;

/**
 * The RMI registry of the server (its config properties: portNumber or url).
 */
public class RmiObjectRegistry {

    ConfigProperty[] configProperty = new ConfigProperty[0];

    public ConfigProperty[] getConfigProperty() {
        return configProperty;
    }

    public void setConfigProperty(ConfigProperty[] configProperty) {
        this.configProperty = configProperty;
    }

}
