/*
 * Lists the deployed modules as one array of DeployedObject entries.
 */
package zenvizo.server.deploy.runtime;

/**
 * The modules deployed on the server (conf/modules.xml).
 */
public class DeployedModules {

    /**
     * Starts empty rather than null, so callers can loop over it until a setter passes null.
     */
    DeployedObject[] deployedObject = new DeployedObject[0];

    public DeployedObject[] getDeployedObject() {
        return deployedObject;
    }

    public void setDeployedObject(DeployedObject[] deployedObject) {
        this.deployedObject = deployedObject;
    }

}
