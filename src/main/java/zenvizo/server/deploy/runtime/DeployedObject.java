package zenvizo.server.deploy.runtime;

import java.io.Serializable;

/**
 * A module deployed on the server, or to be: its type (application, resourceAdapter,
 * webservice, library, slibrary, classes, sclasses), name and path.
 */
public class DeployedObject implements Serializable {

    private static final long serialVersionUID = 1L;

    String type;
    String name;
    String path;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String toString() {
        return type + " " + name + " (" + path + ")";
    }
}
