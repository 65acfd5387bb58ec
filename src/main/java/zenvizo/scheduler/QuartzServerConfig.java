/*
 * Holds the Quartz properties read from conf/scheduler.xml as name, value and type entries.
 */
package zenvizo.scheduler;

import zenvizo.server.deploy.ConfigProperty;

/**
 * The scheduler's configuration (conf/scheduler.xml): Quartz properties.
 */
public class QuartzServerConfig {

    /**
     * Starts empty rather than null, so callers can loop over it directly.
     */
    ConfigProperty[] configProperty = new ConfigProperty[0];

    public ConfigProperty[] getConfigProperty() {
        return configProperty;
    }

    public void setConfigProperty(ConfigProperty[] configProperty) {
        this.configProperty = configProperty;
    }
}
