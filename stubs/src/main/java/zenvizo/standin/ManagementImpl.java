/*
 * Stands in for a session of the application server's J2EE management EJB: each call goes to
 * the MBean server of its ManagementHomeImpl.
 */
package zenvizo.standin;

import java.rmi.RemoteException;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.j2ee.ListenerRegistration;
import javax.management.j2ee.Management;

public class ManagementImpl extends StandInSession<ManagementHomeImpl> implements Management {

    public ManagementImpl(ManagementHomeImpl home) {
        super(home);
    }

    public Set queryNames(ObjectName name, QueryExp query) {
        return home.mbeans.queryNames(name, query);
    }

    public boolean isRegistered(ObjectName name) {
        return home.mbeans.isRegistered(name);
    }

    public Integer getMBeanCount() {
        return home.mbeans.getMBeanCount();
    }

    public MBeanInfo getMBeanInfo(ObjectName name) throws IntrospectionException, InstanceNotFoundException, ReflectionException {
        return home.mbeans.getMBeanInfo(name);
    }

    public Object getAttribute(ObjectName name, String attribute) throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException {
        return home.mbeans.getAttribute(name, attribute);
    }

    public AttributeList getAttributes(ObjectName name, String[] attributes) throws InstanceNotFoundException, ReflectionException {
        return home.mbeans.getAttributes(name, attributes);
    }

    public void setAttribute(ObjectName name, Attribute attribute) throws InstanceNotFoundException, AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
        home.mbeans.setAttribute(name, attribute);
    }

    public AttributeList setAttributes(ObjectName name, AttributeList attributes) throws InstanceNotFoundException, ReflectionException {
        return home.mbeans.setAttributes(name, attributes);
    }

    public Object invoke(ObjectName name, String operation, Object[] params, String[] signature) throws InstanceNotFoundException, MBeanException, ReflectionException {
        return home.mbeans.invoke(name, operation, params, signature);
    }

    public String getDefaultDomain() {
        return home.mbeans.getDefaultDomain();
    }

    /**
     * Under JSR 77 this returns a ListenerRegistration for adding notification listeners; this
     * stub throws RemoteException instead, so no caller can subscribe to notifications.
     */
    public ListenerRegistration getListenerRegistry() throws RemoteException {
        throw new RemoteException("no notifications on the stand-in");
    }
}
