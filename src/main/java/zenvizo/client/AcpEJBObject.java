/*
 * Acts as the remote object of an ACP session bean in two ways: a subclass calls the protected
 * invoke, or, as a proxy handler, each call is routed by its declaring class. Either way each
 * remote call carries the handle's object id and goes to the handle's url.
 */
package zenvizo.client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

/**
 * Base of the ACP remote stubs, and the handler of the proxies that AcpHandle makes: each call
 * of the remote interface is sent to the object of the handle.
 */
public class AcpEJBObject implements EJBObject, InvocationHandler {

    protected AcpHandle handle;
    protected Class remoteInterface;

    public AcpEJBObject(AcpHandle handle, Class remoteInterface) {
        this.handle = handle;
        this.remoteInterface = remoteInterface;
    }

    /**
     * The object id is what separates a call to this object from a call to the home at the same
     * url.
     */
    protected Object invoke(String name, Class[] types, Object[] args) throws RemoteException {
        AcpMethod m = new AcpMethod(name, types, args);
        m.setObjectId(handle.getObjectId());
        return m.invoke(handle.getUrl());
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Class c = method.getDeclaringClass();
        // Object methods and the EJBObject methods other than remove run locally on this handler;
        // remove and the remote interface's own methods go to the server.
        if (c == Object.class || (c == EJBObject.class && !"remove".equals(method.getName()))) {
            try {
                return method.invoke(this, args);
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so the caller sees the method's own exception.
                throw e.getCause();
            }
        }
        return invoke(method.getName(), method.getParameterTypes(), args);
    }

    public EJBHome getEJBHome() {
        return new AcpEJBHome(handle.getUrl(), EJBHome.class, remoteInterface);
    }

    public Object getPrimaryKey() throws RemoteException {
        throw new RemoteException("a session bean has no primary key");
    }

    public void remove() throws RemoteException, RemoveException {
        invoke("remove", (Class[]) null, null);
    }

    public Handle getHandle() {
        return handle;
    }

    public boolean isIdentical(EJBObject obj) throws RemoteException {
        return obj != null && handle.equals(obj.getHandle());
    }
}
