/*
 * Stands in for the application server's J2EE management EJB home (mgmt/MEJB, JSR 77): it keeps
 * an MBean server whose default domain is server.xml's domain, holding the stand-in's own
 * J2EEServer (<domain>:j2eeType=J2EEServer,name=<name>) with the attributes name (its
 * ObjectName), serverVersion and zenvizoBase; create() gives a ManagementImpl session on it.
 */
package zenvizo.standin;

import java.rmi.RemoteException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.j2ee.Management;
import javax.management.j2ee.ManagementHome;

public class ManagementHomeImpl extends StandInHome implements ManagementHome {

    public static final String VERSION = "1.0-standin";

    MBeanServer mbeans;

    public ManagementHomeImpl(StandInServer server) throws Exception {
        String domain = server.getConf().getDomainName();
        mbeans = MBeanServerFactory.newMBeanServer(domain);
        // A JSR 77 server also registers a J2EEDomain managed object for its domain, but this stub
        // registers only this one J2EEServer.
        ObjectName name = new ObjectName(domain + ":j2eeType=J2EEServer,name=" + server.getConf().getName());
        J2EEServer j2ee = new J2EEServer();
        // JSR 77 names a managed object's ObjectName attribute objectName, and a J2EEServer also
        // has deployedObjects, resources, javaVMs and serverVendor. This stub has only name,
        // serverVersion and zenvizoBase, so reading any other attribute throws
        // AttributeNotFoundException.
        j2ee.attributes.put("name", name);
        j2ee.attributes.put("serverVersion", VERSION);
        j2ee.attributes.put("zenvizoBase", server.getBase().getPath());
        mbeans.registerMBean(j2ee, name);
    }

    public Management create() throws RemoteException {
        ManagementImpl m = new ManagementImpl(this);
        StandInServer.export(m);
        return m;
    }

    /** A managed object with read-only attributes. */
    public static class J2EEServer implements DynamicMBean {

        Map attributes = new LinkedHashMap();

        public Object getAttribute(String name) throws AttributeNotFoundException {
            if (!attributes.containsKey(name)) {
                throw new AttributeNotFoundException(name);
            }
            return attributes.get(name);
        }

        public AttributeList getAttributes(String[] names) {
            AttributeList list = new AttributeList();
            for (int i = 0; i < names.length; i++) {
                if (attributes.containsKey(names[i])) {
                    list.add(new Attribute(names[i], attributes.get(names[i])));
                }
            }
            return list;
        }

        public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
            throw new AttributeNotFoundException(attribute.getName() + " is read-only");
        }

        public AttributeList setAttributes(AttributeList list) {
            return new AttributeList();
        }

        public Object invoke(String operation, Object[] params, String[] signature) throws ReflectionException {
            throw new ReflectionException(new NoSuchMethodException(operation));
        }

        public MBeanInfo getMBeanInfo() {
            MBeanAttributeInfo[] infos = new MBeanAttributeInfo[attributes.size()];
            int i = 0;
            for (Object key : attributes.keySet()) {
                String type = attributes.get(key).getClass().getName();
                infos[i++] = new MBeanAttributeInfo((String) key, type, (String) key, true, false, false);
            }
            return new MBeanInfo(getClass().getName(), "J2EEServer", infos, null, null, null);
        }
    }
}
