/*
 * Holds the beans of an enterprise-beans element in three arrays: session beans typed as Session,
 * and entity and message-driven beans as plain Bean. Each array stays null until it is set.
 */
package zenvizo.server.deploy;

/**
 * The enterprise-beans element of ejb-jar.xml.
 */
public class EnterpriseBeans {

	Session[] session;
	Bean[] entity;
	Bean[] messageDriven;

	public Session[] getSession() {
		return session;
	}

	public void setSession(Session[] session) {
		this.session = session;
	}

	public Bean[] getEntity() {
		return entity;
	}

	public void setEntity(Bean[] entity) {
		this.entity = entity;
	}

	public Bean[] getMessageDriven() {
		return messageDriven;
	}

	public void setMessageDriven(Bean[] messageDriven) {
		this.messageDriven = messageDriven;
	}
}
