package zenvizo.jms.gw;

/**
 * Where a gateway reads from or writes to; FtpEndpointDefinition and QueueEndpointDefinition
 * are its kinds.
 */
public class EndpointDefinition {
}
