package zenvizo.server.system.deploy;

/**
 * The operations and targets of the deployment service. An operation or target code is the
 * index of its name here; target 15, the process application, has no name and is reached by
 * code only.
 */
public interface DeploymentOperation {

    String[] operationName = {"get", "put", "update", "delete", "list", "generate-client"};

    String[] targetName = {"S", "P", "M", "R", "L", "JMS", "SCH", "A", "RA", "W", "LIB", "CLASS", "SLIB", "SCLASS", "FO"};
}
