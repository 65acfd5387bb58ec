package zenvizo.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote side of a JAX-RPC handler published with a session bean: the bean runs the handler
 * class on the SOAP message.
 */
public interface WebsvcEjb extends Remote {
	/**
	 * Runs handlerClass's handleRequest, handleResponse or handleFault (phase "request", "response"
	 * or "fault") on the SOAP message text; returns the message to go on with, or null when the
	 * handler ends the chain.
	 */
	String handle(String handlerClass, String phase, String soapMessage) throws RemoteException;
}
