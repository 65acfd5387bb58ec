package zenvizo.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;

/**
 * Superclass of the generated handler proxies: a JAX-RPC handler whose work is done by the session
 * bean (a WebsvcEjb) running handlerClass on the SOAP message.
 */
public class JaxrpcHandler implements Handler {
	protected String handlerClass;
	protected String url;
	protected String jndi;
	protected WebsvcEjb bean;
	HandlerInfo info;

	/** The home of the bean under jndi on the server at url */
	protected Object createHome() throws Exception {
		return WebsvcEjbProxy.lookup(url,jndi);
	}

	public void init(HandlerInfo config) {
		info=config;
	}

	public void destroy() {
	}

	public QName[] getHeaders() {
		return info==null || info.getHeaders()==null ? new QName[0] : info.getHeaders();
	}

	public boolean handleRequest(MessageContext mc) {
		return handle("request",mc);
	}

	public boolean handleResponse(MessageContext mc) {
		return handle("response",mc);
	}

	public boolean handleFault(MessageContext mc) {
		return handle("fault",mc);
	}

	boolean handle(String phase, MessageContext mc) {
		try {
			SOAPMessageContext smc=(SOAPMessageContext)mc;
			ByteArrayOutputStream out=new ByteArrayOutputStream();
			smc.getMessage().writeTo(out);
			String ret=bean.handle(handlerClass,phase,out.toString("UTF-8"));
			if (ret==null)
				return false;
			MimeHeaders mh=new MimeHeaders();
			mh.addHeader("Content-Type","text/xml; charset=utf-8");
			SOAPMessage msg=MessageFactory.newInstance().createMessage(mh,new ByteArrayInputStream(ret.getBytes("UTF-8")));
			smc.setMessage(msg);
			return true;
		}
		catch (Exception x) {
			throw new JAXRPCException(x);
		}
	}
}
