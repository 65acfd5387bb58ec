package zenvizo.transaction;

/**
 * The credentials of the calls made on this thread: a new TxContext becomes the thread's
 * current one, and the ACP client sends its user and password with each call.
 */
public class TxContext {

    private static final ThreadLocal current = new ThreadLocal();

    String user;
    String password;

    public TxContext() {
        current.set(this);
    }

    public static TxContext getCurrent() {
        return (TxContext) current.get();
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
