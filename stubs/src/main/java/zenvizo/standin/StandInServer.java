/*
 * Stands in for the Zenvizo application server: a plain server on a base folder (zenvizo.base)
 * that reads conf/server.xml, opens an RMI registry on its portNumber with mgmt/Deploy bound
 * (and mgmt/MEJB, license and the fail-over status page: ManagementHomeImpl, LicenseServiceImpl,
 * FailOverStatus),
 * and the ACP endpoints (TCP on acpPort, HTTP POST to /acp/servlet/AcpConverter/local on the
 * Tomcat httpPort) serving the same objects. It listens on the loopback address only.
 */
package zenvizo.standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import zenvizo.client.AcpHandle;
import zenvizo.client.AcpMethod;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.util.FileUtility;

public class StandInServer {

    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    static final RMIServerSocketFactory SOCKETS = new Loopback();

    File base;
    ZenvizoServer conf;
    Registry registry;
    ServerSocket acpSocket;
    HttpServer http;
    HttpServer failOver;
    Map homes = new HashMap();
    Map objects = new HashMap();
    int nextId;

    /**
     * Starts the stand-in on the base folder and returns once it listens.
     */
    public static StandInServer start(File base) throws Exception {
        if (System.getProperty("java.rmi.server.hostname") == null) {
            System.setProperty("java.rmi.server.hostname", LOOPBACK.getHostAddress());
        }
        StandInServer server = new StandInServer();
        server.base = base.getAbsoluteFile();
        server.conf = new ZenvizoServer(new File(server.base, "conf/server.xml").getPath());
        server.registry = LocateRegistry.createRegistry(server.getRmiPort(), null, SOCKETS);
        server.bind("mgmt/Deploy", new DeploymentHomeImpl(server));
        server.bind("mgmt/MEJB", new ManagementHomeImpl(server));
        server.bind("license", new LicenseServiceImpl(server));
        server.failOver = FailOverStatus.start(server);
        server.http = HttpServer.create(new InetSocketAddress(LOOPBACK, server.conf.getTomcatConfig().getHttpPort()), 0);
        server.http.createContext("/acp/servlet/AcpConverter/local", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                server.acpOverHttp(ex);
            }
        });
        server.http.start();
        server.acpSocket = new ServerSocket(server.conf.getAcpPort(), 50, LOOPBACK);
        Thread t = new Thread(new Runnable() {
            public void run() {
                server.acpOverTcp();
            }
        }, "acp");
        t.setDaemon(true);
        t.start();
        return server;
    }

    /**
     * Runs the stand-in on -Dzenvizo.base until it is killed; once it listens it writes its
     * process id to logs/zenvizo.pid, which stubs/bin/zenvizo.sh waits for.
     */
    public static void main(String[] args) throws Exception {
        File base = new File(System.getProperty("zenvizo.base", "."));
        StandInServer server = start(base);
        File pid = new File(base, "logs/zenvizo.pid");
        pid.getParentFile().mkdirs();
        FileUtility.WriteFile(pid, Long.toString(ProcessHandle.current().pid()));
        System.out.println("Zenvizo stand-in " + server.conf.getDomainName() + ":" + server.conf.getName() + " started on " + base);
        Thread.currentThread().join();
    }

    public void stop() {
        try {
            for (Object name : registry.list()) {
                registry.unbind((String) name);
            }
        } catch (Exception ignore) {
        }
        for (Object o : homes.values()) {
            unexport(o);
        }
        for (Object o : objects.values()) {
            unexport(o);
        }
        unexport(registry);
        http.stop(0);
        if (failOver != null) {
            failOver.stop(0);
        }
        try {
            acpSocket.close();
        } catch (IOException ignore) {
        }
    }

    public File getBase() {
        return base;
    }

    public ZenvizoServer getConf() {
        return conf;
    }

    /**
     * The RMI registry's port: its portNumber config property, else the port of its url, else 1099.
     */
    public int getRmiPort() {
        ConfigProperty[] props = conf.getRmiObjectRegistry().getConfigProperty();
        for (int i = 0; props != null && i < props.length; i++) {
            String value = (String) props[i].getConfigPropertyValue();
            if ("portNumber".equals(props[i].getConfigPropertyName())) {
                return Integer.parseInt(value.trim());
            } else if ("url".equals(props[i].getConfigPropertyName())) {
                return new zenvizo.util.URLParser(value).getPort();
            }
        }
        return 1099;
    }

    /**
     * The file of a path that names one absolutely or relative to the base.
     */
    static File resolve(File base, String path) {
        File f = new File(path);
        return f.isAbsolute() ? f : new File(base, path);
    }

    /**
     * Exports the home and binds it under name in the registry and for ACP.
     */
    public void bind(String name, Remote home) throws Exception {
        registry.rebind(name, export(home));
        homes.put(name, home);
    }

    static Remote export(Remote o) throws java.rmi.RemoteException {
        return UnicastRemoteObject.exportObject(o, 0, null, SOCKETS);
    }

    static void unexport(Object o) {
        try {
            UnicastRemoteObject.unexportObject((Remote) o, true);
        } catch (Exception ignore) {
        }
    }

    void acpOverTcp() {
        while (!acpSocket.isClosed()) {
            try {
                final Socket s = acpSocket.accept();
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            try {
                                s.setSoTimeout(30000);
                                answer(s.getInputStream(), s.getOutputStream());
                            } finally {
                                s.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    void acpOverHttp(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ex.getResponseHeaders().set("Content-Type", "application/x-java-serialized-object");
            answer(ex.getRequestBody(), bos);
            ex.sendResponseHeaders(200, bos.size());
            ex.getResponseBody().write(bos.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(400, -1);
        } finally {
            ex.close();
        }
    }

    void answer(InputStream in, OutputStream out) throws Exception {
        AcpMethod m = (AcpMethod) new ObjectInputStream(in).readObject();
        Object[] reply = new Object[2];
        try {
            reply[0] = call(m);
        } catch (Throwable t) {
            reply[1] = t;
        }
        ObjectOutputStream oos = new ObjectOutputStream(out);
        oos.writeObject(reply);
        oos.flush();
    }

    /**
     * Checks the caller's credentials against conf/principals.xml, then calls the method on the
     * home named by the call, or on the object that home created. A remote object that a call
     * returns is kept and answered by its AcpHandle.
     */
    Object call(AcpMethod m) throws Throwable {
        checkUser(m.getUser(), m.getPassword());
        Object target;
        synchronized (this) {
            target = m.getObjectId() == null ? homes.get(m.getJndiName()) : objects.get(m.getObjectId());
        }
        if (target == null) {
            throw new NoSuchObjectException(m.getJndiName() + (m.getObjectId() == null ? "" : " #" + m.getObjectId()) + " not found");
        }
        Method method = target.getClass().getMethod(m.getMethodName(), m.getParameterTypes());
        Object result;
        try {
            result = method.invoke(target, m.getArgs());
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        if (m.getObjectId() != null && "remove".equals(m.getMethodName()) && m.getArgs().length == 0) {
            synchronized (this) {
                objects.remove(m.getObjectId());
            }
        }
        if (result instanceof EJBObject) {
            Class[] ifaces = result.getClass().getInterfaces();
            String iface = EJBObject.class.getName();
            for (int i = 0; i < ifaces.length; i++) {
                if (EJBObject.class.isAssignableFrom(ifaces[i])) {
                    iface = ifaces[i].getName();
                }
            }
            synchronized (this) {
                Integer id = Integer.valueOf(++nextId);
                objects.put(id, result);
                return new AcpHandle(null, id, iface);
            }
        }
        return result;
    }

    /**
     * The users and groups of conf/principals.xml, read anew at each call.
     */
    Principals principals() throws Exception {
        return (Principals) FileUtility.ReadFromXml(new File(base, "conf/principals.xml"), new Principals());
    }

    void checkUser(String user, String password) throws Exception {
        Principals principals = principals();
        User u = user == null ? null : principals.getUser(user);
        if (u != null && password != null) {
            String expected = u.getEncryptedPassword() != null ? u.decrypt(u.getEncryptedPassword()) : u.getPassword();
            if (password.equals(expected)) {
                return;
            }
        }
        throw new SecurityException("invalid user or password: " + user);
    }

    static class Loopback implements RMIServerSocketFactory, java.io.Serializable {
        public ServerSocket createServerSocket(int port) throws IOException {
            return new ServerSocket(port, 50, LOOPBACK);
        }

        public boolean equals(Object o) {
            return o instanceof Loopback;
        }

        public int hashCode() {
            return 1;
        }
    }
}
