/*
 * Carries one remote call and sends it. send copies the caller's credentials, picks TCP or HTTP
 * from the url scheme, sets jndiName from the url, serializes this object and reads back a
 * two-element Object[] of result and thrown value. invoke then maps failures to RemoteException
 * and turns a returned AcpHandle into a proxy bound to the same url.
 */
package zenvizo.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.rmi.RemoteException;

import zenvizo.transaction.TxContext;

/**
 * One ACP call: the object it goes to (the JNDI name of a home, plus the id of a remote object
 * the home created), the method and its arguments, and the credentials of the calling thread.
 * It travels serialized over TCP for acp://host:port/name, or as an HTTP POST body for
 * http(s)://host:port/acp/servlet/AcpConverter/local#name. The answer is an Object[] holding
 * the result and what the call threw.
 */
public class AcpMethod implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Milliseconds, used for both the connect and the read timeout on either transport.
     */
    static final int TIMEOUT = 30000;

    String jndiName;
    Object objectId;
    String methodName;
    Class[] parameterTypes;
    Object[] args;
    String user;
    String password;

    public AcpMethod(String methodName, Class[] parameterTypes, Object[] args) {
        this.methodName = methodName;
        // Null arrays become empty ones, so the serialized call always holds arrays.
        this.parameterTypes = parameterTypes == null ? new Class[0] : parameterTypes;
        this.args = args == null ? new Object[0] : args;
    }

    public String getJndiName() {
        return jndiName;
    }

    public Object getObjectId() {
        return objectId;
    }

    public void setObjectId(Object objectId) {
        this.objectId = objectId;
    }

    public String getMethodName() {
        return methodName;
    }

    public Class[] getParameterTypes() {
        return parameterTypes;
    }

    public Object[] getArgs() {
        return args;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Sends the call to url and returns its result; a remote object comes back as the proxy of
     * its AcpHandle. A checked exception other than a RemoteException is thrown as one.
     */
    public Object invoke(String url) throws RemoteException {
        try {
            Object result = send(url);
            if (result instanceof AcpHandle) {
                ((AcpHandle) result).setUrl(url);
                result = ((AcpHandle) result).getEJBObject();
            }
            return result;
        } catch (RemoteException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RemoteException(t.toString(), t);
        }
    }

    Object send(String url) throws Throwable {
        // Credentials are copied into the fields before serializing so that they travel with the
        // call; with no current TxContext they stay as they are.
        TxContext ctx = TxContext.getCurrent();
        if (ctx != null) {
            user = ctx.getUser();
            password = ctx.getPassword();
        }
        Object[] reply;
        try {
            int hash = url.indexOf('#');
            if (url.startsWith("http:") || url.startsWith("https:")) {
                if (hash == -1) {
                    throw new MalformedURLException(url + ": no #name");
                }
                jndiName = url.substring(hash + 1);
                HttpURLConnection conn = (HttpURLConnection) new URL(url.substring(0, hash)).openConnection();
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-java-serialized-object");
                write(conn.getOutputStream());
                // A status other than 200 becomes an IOException and so reaches the caller as a
                // RemoteException.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " " + conn.getResponseMessage());
                }
                reply = read(conn.getInputStream());
            } else if (url.startsWith("acp:")) {
                URI uri = new URI(url);
                jndiName = uri.getPath().substring(1);
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), TIMEOUT);
                    socket.setSoTimeout(TIMEOUT);
                    write(socket.getOutputStream());
                    reply = read(socket.getInputStream());
                } finally {
                    // The socket is closed once the exchange ends, whether it succeeded or failed.
                    socket.close();
                }
            } else {
                throw new MalformedURLException(url + ": acp, http or https expected");
            }
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unwrapped; checked ones, including a malformed url,
            // become a RemoteException naming the method and url.
            throw e;
        } catch (Exception e) {
            throw new RemoteException("ACP call " + methodName + " to " + url + " failed", e);
        }
        // A non-null second element is the exception raised on the server, and it is rethrown as
        // is.
        if (reply[1] != null) {
            throw (Throwable) reply[1];
        }
        return reply[0];
    }

    void write(OutputStream os) throws IOException {
        ObjectOutputStream oos = new ObjectOutputStream(os);
        oos.writeObject(this);
        oos.flush();
    }

    static Object[] read(InputStream is) throws IOException, ClassNotFoundException {
        return (Object[]) new ObjectInputStream(is).readObject();
    }
}
