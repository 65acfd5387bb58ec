package zenvizo.server;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.activation.DataHandler;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.axis.MessageContext;
import org.apache.axis.attachments.AttachmentPart;
import org.apache.axis.attachments.OctetStream;
import org.apache.axis.attachments.OctetStreamDataSource;

/**
 * Superclass of the generated <Endpoint>WebService classes that Axis publishes: each delegates to
 * the session bean found under jndi on the server at url. Its members are protected, so that
 * Java2WSDL publishes the bean's methods only.
 */
public class WebsvcEjbProxy {
	protected String url;
	protected String jndi;

	public WebsvcEjbProxy() {
	}

	/** The home of the bean, looked up as the caller of the service when it gave credentials */
	protected Object createHome() throws Exception {
		return lookup(url,jndi);
	}

	static Object lookup(String url, String jndi) throws Exception {
		Hashtable env=new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY,"zenvizo.client.ClientInitialContextFactory");
		env.put(Context.PROVIDER_URL,url);
		MessageContext mc=MessageContext.getCurrentContext();
		if (mc!=null && mc.getUsername()!=null) {
			env.put(Context.SECURITY_PRINCIPAL,mc.getUsername());
			env.put(Context.SECURITY_CREDENTIALS,mc.getPassword()==null ? "" : mc.getPassword());
		}
		return new InitialContext(env).lookup(jndi);
	}

	/** Before a call: a bean with setAttachments(Map) gets the request's attachments */
	protected void setMessageContext(Object bean) throws Exception {
		MessageContext mc=MessageContext.getCurrentContext();
		Method m=find(bean,"setAttachments",Map.class);
		if (mc!=null && m!=null && mc.getProperty(MessageContextHandler.ATTACHMENTS)!=null)
			m.invoke(bean,mc.getProperty(MessageContextHandler.ATTACHMENTS));
	}

	/** After a call: the Map (name to byte[]) of a bean's getAttachments() is attached to the response */
	protected void updateMessageContext(Object bean) throws Exception {
		MessageContext mc=MessageContext.getCurrentContext();
		Method m=find(bean,"getAttachments");
		Map att=m==null || mc==null || mc.getResponseMessage()==null ? null : (Map)m.invoke(bean);
		for (Iterator it=att==null ? null : att.entrySet().iterator(); it!=null && it.hasNext();) {
			Map.Entry e=(Map.Entry)it.next();
			String name=(String)e.getKey();
			AttachmentPart ap=new AttachmentPart(new DataHandler(new OctetStreamDataSource(name,new OctetStream((byte[])e.getValue()))));
			ap.setMimeHeader("name",name);
			mc.getResponseMessage().addAttachmentPart(ap);
		}
	}

	static Method find(Object bean, String name, Class... pars) {
		try {
			return bean==null ? null : bean.getClass().getMethod(name,pars);
		}
		catch (NoSuchMethodException x) {
			return null;
		}
	}
}
