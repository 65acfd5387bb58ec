package zenvizo.server;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.attachments.AttachmentPart;
import org.apache.axis.handlers.BasicHandler;

import zenvizo.util.FileContent;

/**
 * Last handler of the request flow of a published session bean: it collects the attachments of the
 * request (name to content) into the ATTACHMENTS property of the message context, which
 * WebsvcEjbProxy hands to the bean.
 */
public class MessageContextHandler extends BasicHandler {
	public static final String ATTACHMENTS="zenvizo.attachments";

	public void invoke(MessageContext mc) throws AxisFault {
		Map att=new LinkedHashMap();
		try {
			Message req=mc.getRequestMessage();
			Iterator it=req==null ? null : req.getAttachments();
			for (int i=1; it!=null && it.hasNext(); ++i) {
				AttachmentPart ap=(AttachmentPart)it.next();
				String name=ap.getFirstMimeHeader("name");
				att.put(name==null ? "attachment"+i : name,FileContent.getContent(ap.getDataHandler().getInputStream()));
			}
		}
		catch (Exception x) {
			throw AxisFault.makeFault(x);
		}
		mc.setProperty(ATTACHMENTS,att);
	}
}
