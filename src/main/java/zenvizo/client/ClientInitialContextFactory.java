/*
 * Builds a JNDI Context as a dynamic proxy whose calls reach a per-context copy of this factory.
 * getInitialContext checks PROVIDER_URL and stores the environment, invoke dispatches lookup,
 * getEnvironment and close, and lookup resolves a name through the RMI registry or by building the
 * ACP home stub listed in HOMES.
 */
package zenvizo.client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

import zenvizo.transaction.TxContext;
import zenvizo.util.URLParser;

/**
 * The JNDI context of a server for PROVIDER_URL jbrmi://host:port (its RMI registry) or
 * jbacp://host:acpPort (its ACP endpoint, with the credentials of SECURITY_PRINCIPAL and
 * SECURITY_CREDENTIALS). The context only looks names up; over ACP it knows the homes of HOMES.
 */
public class ClientInitialContextFactory implements InitialContextFactory, InvocationHandler {

    /** JNDI name, ACP stub of its home */
    static final String[][] HOMES = {
        {"mgmt/MEJB", "zenvizo.server.system.management.ZenvizoManagementHomeAcpStub"},
        {"mgmt/Deploy", "zenvizo.server.system.deploy.DeploymentHomeAcpStub"}};

    Hashtable env;
    URLParser url;

    public Context getInitialContext(Hashtable environment) throws NamingException {
        // Each context gets its own handler holding its own copy of the environment, so later
        // changes to the caller's table do not reach it.
        ClientInitialContextFactory ctx = new ClientInitialContextFactory();
        ctx.env = (Hashtable) environment.clone();
        Object provider = environment.get(Context.PROVIDER_URL);
        // A missing PROVIDER_URL is parsed as an empty string and then fails the protocol check
        // with a ConfigurationException.
        ctx.url = new URLParser(provider == null ? "" : provider.toString());
        if (!"jbrmi".equals(ctx.url.getProtocol()) && !"jbacp".equals(ctx.url.getProtocol())) {
            throw new ConfigurationException(Context.PROVIDER_URL + " " + provider + ": jbrmi or jbacp expected");
        }
        return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Context.class}, ctx);
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            try {
                return method.invoke(this, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        String name = method.getName();
        if ("lookup".equals(name)) {
            // args[0] may be a String or a Name; toString gives the name text in both cases.
            return lookup(args[0].toString());
        } else if ("getEnvironment".equals(name)) {
            // Returns a clone so that callers cannot alter the stored environment.
            return env.clone();
        } else if ("close".equals(name)) {
            return null;
        }
        throw new OperationNotSupportedException(name + " is not supported by this context");
    }

    Object lookup(String name) throws NamingException {
        String where = url.getHost() + ":" + url.getPort() + "/" + name;
        try {
            if ("jbrmi".equals(url.getProtocol())) {
                return Naming.lookup("rmi://" + where);
            }
            for (int i = 0; i < HOMES.length; i++) {
                if (HOMES[i][0].equals(name)) {
                    TxContext ctx = new TxContext();
                    ctx.setUser((String) env.get(Context.SECURITY_PRINCIPAL));
                    ctx.setPassword((String) env.get(Context.SECURITY_CREDENTIALS));
                    return Class.forName(HOMES[i][1]).getConstructor(String.class).newInstance("acp://" + where);
                }
            }
            // A name not in HOMES cannot be served over ACP.
            throw new NameNotFoundException(name + " is not an ACP home");
        } catch (NotBoundException e) {
            NameNotFoundException ne = new NameNotFoundException(name + " is not bound at " + where);
            ne.setRootCause(e);
            throw ne;
        } catch (NamingException e) {
            // NamingExceptions, including the one above, pass through unchanged; other failures,
            // such as registry or reflection errors, become a CommunicationException carrying the
            // root cause.
            throw e;
        } catch (Exception e) {
            CommunicationException ne = new CommunicationException(url + ": " + e);
            ne.setRootCause(e);
            throw ne;
        }
    }

    public String toString() {
        return "ClientInitialContext " + url;
    }
}
