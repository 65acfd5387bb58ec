/*
 * Stands in for the application server's deployment service (a session of mgmt/Deploy). It works
 * on the stand-in's base folder: the conf files travel as XML cut by StringUtility.ToArray, and
 * archives are kept as <folder>/<name><ext> by type (TYPES); applications, resource adapters and
 * web services are listed in conf/modules.xml; generate-client builds a web service's client with
 * WebsvcsCliGen. Between beginTransaction and endTransaction the
 * changes wait and are applied (or dropped) at the end.
 */
package zenvizo.standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import zenvizo.jms.server.conf.JmsServer;
import zenvizo.license.LicenseServerConfig;
import zenvizo.scheduler.QuartzServerConfig;
import zenvizo.server.deploy.runtime.DeployedModules;
import zenvizo.server.deploy.runtime.DeployedObject;
import zenvizo.server.deploy.runtime.FailOverConfig;
import zenvizo.server.deploy.runtime.Group;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.server.deploy.runtime.ServiceResource;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.system.deploy.Deployment;
import zenvizo.tools.WebsvcsCliGen;
import zenvizo.util.FileUtility;
import zenvizo.util.HexaBytes;
import zenvizo.util.StringUtility;

public class DeploymentImpl extends StandInSession<DeploymentHomeImpl> implements Deployment {

    /** type, folder under the base, extension */
    static final String[][] TYPES = {
        {"application", "apps", ".ear"}, {"resourceAdapter", "connectors", ".rar"},
        {"webservice", "websvcs-res", ".jar"}, {"library", "lib", ".jar"}, {"classes", "classes", ".jar"},
        {"slibrary", "shared/lib", ".jar"}, {"sclasses", "shared/classes", ".jar"}};
    static final int BLOCK = 32 * 1024;
    static int counter;

    interface Step {
        String apply() throws Exception;
    }

    StandInServer server;
    File base;
    String txId;
    Map steps;
    ArrayList uploads = new ArrayList();
    DeployedObject cmdObject;
    String cmdOp;
    File cmdFile;
    InputStream in;
    byte[] block;
    File upload;
    OutputStream out;

    public DeploymentImpl(DeploymentHomeImpl home) {
        super(home);
        this.server = home.server;
        this.base = server.getBase();
    }

    static synchronized int next() {
        return ++counter;
    }

    /**
     * Runs the step now, or keeps it for endTransaction while a transaction is open.
     */
    void step(String key, Step s) throws RemoteException {
        if (txId != null) {
            steps.put(key, s);
            return;
        }
        try {
            synchronized (server) {
                s.apply();
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RemoteException(key + " failed", e);
        }
    }

    public synchronized String beginTransaction() {
        if (txId != null) {
            throw new IllegalStateException("transaction " + txId + " is still open");
        }
        txId = "tx" + next();
        steps = new LinkedHashMap();
        return txId;
    }

    public synchronized Map endTransaction(String id, String cmd) {
        if (txId == null || !txId.equals(id)) {
            throw new IllegalStateException("no open transaction " + id);
        }
        if (!"commit".equals(cmd) && !"rollback".equals(cmd)) {
            throw new IllegalArgumentException(cmd + ": commit or rollback expected");
        }
        LinkedHashMap result = new LinkedHashMap();
        synchronized (server) {
            for (Iterator it = steps.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                String done = "rolled back";
                if ("commit".equals(cmd)) {
                    try {
                        done = ((Step) e.getValue()).apply();
                    } catch (Exception x) {
                        done = "failed: " + x;
                    }
                }
                result.put(e.getKey(), done);
            }
        }
        for (int i = 0; i < uploads.size(); i++) {
            ((File) uploads.get(i)).delete();
        }
        uploads.clear();
        txId = null;
        steps = null;
        return result;
    }

    String[] get(String path) throws RemoteException {
        try {
            return StringUtility.ToArray(new String(Files.readAllBytes(StandInServer.resolve(base, path).toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RemoteException(path + " cannot be read", e);
        }
    }

    /**
     * Checks that the XML loads into the template's class, then stores it; returns the time.
     */
    String store(final String path, String[] xml, Object template) throws RemoteException {
        final String text = StringUtility.ToString(xml);
        try {
            FileUtility.FromXml(text, template);
        } catch (Exception e) {
            throw new IllegalArgumentException(path + ": " + e.getMessage());
        }
        step("put " + path, new Step() {
            public String apply() throws Exception {
                File f = StandInServer.resolve(base, path);
                f.getParentFile().mkdirs();
                FileUtility.WriteFile(f, text);
                return text.length() + " characters written";
            }
        });
        return text;
    }

    long set(String path, String[] xml, Object template) throws RemoteException {
        store(path, xml, template);
        return System.currentTimeMillis();
    }

    String failOverPath() throws RemoteException {
        try {
            String p = new ZenvizoServer(new File(base, "conf/server.xml").getPath()).getFailOverConfig();
            return p == null ? "conf/fail-over.xml" : p;
        } catch (IOException e) {
            throw new RemoteException("conf/server.xml cannot be read", e);
        }
    }

    Principals principals() throws RemoteException {
        try {
            return server.principals();
        } catch (Exception e) {
            throw new RemoteException("conf/principals.xml cannot be read", e);
        }
    }

    public String[] getZenvizoServerAsString() throws RemoteException {
        return get("conf/server.xml");
    }

    public long setZenvizoServerAsString(String[] xml) throws RemoteException {
        return set("conf/server.xml", xml, new ZenvizoServer());
    }

    public String[] getPrincipalsAsString() throws RemoteException {
        return get("conf/principals.xml");
    }

    public long setPrincipalsAsString(String[] xml) throws RemoteException {
        return set("conf/principals.xml", xml, new Principals());
    }

    /**
     * The user and the group of that name, as a principals document.
     */
    public String[] getPrincipalsAsString(String name) throws RemoteException {
        Principals all = principals();
        Principals one = new Principals();
        User u = all.getUser(name);
        Group g = all.getGroup(name);
        if (u == null && g == null) {
            throw new IllegalArgumentException("no principal " + name);
        }
        one.setUser(u == null ? new User[0] : new User[] {u});
        one.setGroup(g == null ? new Group[0] : new Group[] {g});
        return StringUtility.ToArray(FileUtility.ToXml(one));
    }

    /**
     * Replaces (or adds) the user and the group of that name with those of the document; returns
     * the MD5 of the principals file that results.
     */
    public String setPrincipalsAsString(String name, String[] xml) throws RemoteException {
        Principals given;
        try {
            given = (Principals) FileUtility.FromXml(StringUtility.ToString(xml), new Principals());
        } catch (Exception e) {
            throw new IllegalArgumentException("principals: " + e.getMessage());
        }
        User u = given.getUser(name);
        Group g = given.getGroup(name);
        if (u == null && g == null) {
            throw new IllegalArgumentException("no principal " + name + " in the document");
        }
        Principals all = principals();
        if (u != null) {
            all.setUser((User[]) replace(all.getUser(), u, name, new User[0]));
        }
        if (g != null) {
            all.setGroup((Group[]) replace(all.getGroup(), g, name, new Group[0]));
        }
        String text = store("conf/principals.xml", StringUtility.ToArray(FileUtility.ToXml(all)), new Principals());
        return HexaBytes.MD5Digest(text);
    }

    static Object[] replace(Object[] items, Object item, String name, Object[] empty) {
        ArrayList list = new ArrayList();
        boolean replaced = false;
        for (int i = 0; items != null && i < items.length; i++) {
            String n = items[i] instanceof User ? ((User) items[i]).getName() : ((Group) items[i]).getName();
            if (name.equals(n)) {
                list.add(item);
                replaced = true;
            } else {
                list.add(items[i]);
            }
        }
        if (!replaced) {
            list.add(item);
        }
        return list.toArray(empty);
    }

    public String[] getDeployedModulesAsString() throws RemoteException {
        if (!new File(base, "conf/modules.xml").exists()) {
            return StringUtility.ToArray(FileUtility.ToXml(new DeployedModules()));
        }
        return get("conf/modules.xml");
    }

    public String[] getResourcesAsString() throws RemoteException {
        return get("conf/resources.xml");
    }

    public long setResourcesAsString(String[] xml) throws RemoteException {
        return set("conf/resources.xml", xml, new Resources());
    }

    public String[] getLicenseConfigAsString() throws RemoteException {
        return get("conf/license.xml");
    }

    public long setLicenseConfigAsString(String[] xml) throws RemoteException {
        return set("conf/license.xml", xml, new LicenseServerConfig());
    }

    public String[] getJmsServerConfigAsString() throws RemoteException {
        return get("conf/jeefs.xml");
    }

    public long setJmsServerConfigAsString(String[] xml) throws RemoteException {
        return set("conf/jeefs.xml", xml, new JmsServer());
    }

    public String[] getQuartzServerConfigAsString() throws RemoteException {
        return get("conf/scheduler.xml");
    }

    public long setQuartzServerConfigAsString(String[] xml) throws RemoteException {
        return set("conf/scheduler.xml", xml, new QuartzServerConfig());
    }

    public String[] getFailOverConfigAsString() throws RemoteException {
        return get(failOverPath());
    }

    public long setFailOverConfigAsString(String[] xml) throws RemoteException {
        return set(failOverPath(), xml, new FailOverConfig());
    }

    public Object command(Object obj, String command) {
        throw new UnsupportedOperationException(command + ": not served by the stand-in");
    }

    /**
     * The archive of the object: <folder of its type>/<name><extension>.
     */
    File archive(DeployedObject o) {
        String name = o.getName();
        if (name == null || name.length() == 0 || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            throw new IllegalArgumentException("invalid name: " + name);
        }
        String[] t = type(o.getType());
        return new File(new File(base, t[1]), name.endsWith(t[2]) ? name : name + t[2]);
    }

    static String[] type(String type) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i][0].equals(type)) {
                return TYPES[i];
            }
        }
        throw new IllegalArgumentException("unknown type: " + type);
    }

    public synchronized void startCommand(DeployedObject o, String op) throws RemoteException {
        close();
        cmdObject = o;
        cmdOp = op;
        try {
            if ("list".equals(op)) {
                String[] names = new File(base, type(o.getType())[1]).list();
                StringBuilder sb = new StringBuilder();
                if (names != null) {
                    Arrays.sort(names);
                    for (int i = 0; i < names.length; i++) {
                        sb.append(names[i]).append('\n');
                    }
                }
                in = new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if ("generate-client".equals(op)) {
                generateClient(o);
                return;
            }
            cmdFile = archive(o);
            if (!cmdFile.exists() && !"put".equals(op)) {
                throw new IllegalArgumentException(o.getType() + " " + o.getName() + " is not deployed");
            }
            if ("get".equals(op)) {
                in = new FileInputStream(cmdFile);
            } else if ("put".equals(op) || "update".equals(op)) {
                File tmp = new File(base, "tmp");
                tmp.mkdirs();
                upload = new File(tmp, "upload-" + next());
                out = new FileOutputStream(upload);
            } else if (!"delete".equals(op)) {
                throw new IllegalArgumentException(op + ": unknown operation");
            }
        } catch (RuntimeException e) {
            cmdOp = null;
            throw e;
        } catch (IOException e) {
            cmdOp = null;
            throw new RemoteException(op + " " + o, e);
        }
    }

    /**
     * Builds the client jar of the web service whose WSDL URL is the object's path, and keeps it
     * as the web-service archive <name>.jar.
     */
    void generateClient(DeployedObject o) throws RemoteException {
        File target = archive(o);
        File work = new File(base, "tmp/client-" + next());
        ServiceResource sr = new ServiceResource();
        sr.setWsdlUrl(o.getPath());
        sr.setName(o.getName());
        try {
            new WebsvcsCliGen().generate(sr, work.getPath(), true);
            synchronized (server) {
                keep(new File(work, o.getName() + ".jar"), target, o);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RemoteException("generate-client " + o.getName(), e);
        } finally {
            FileUtility.RemoveDirectory(work);
        }
    }

    /**
     * The length of the next block, read ahead; 0 at the end.
     */
    public synchronized int available() throws RemoteException {
        if (in == null) {
            return 0;
        }
        if (block == null) {
            try {
                byte[] b = in.readNBytes(BLOCK);
                block = b;
            } catch (IOException e) {
                throw new RemoteException("read", e);
            }
        }
        return block.length;
    }

    public synchronized byte[] read() throws RemoteException {
        if (block == null) {
            available();
        }
        byte[] b = block;
        block = null;
        return b;
    }

    public synchronized void write(byte[] buf, int off, int len) throws RemoteException {
        if (out == null) {
            throw new IllegalStateException("no put or update command open");
        }
        try {
            out.write(buf, off, len);
        } catch (IOException e) {
            throw new RemoteException("write", e);
        }
    }

    /**
     * null when the uploaded application is a readable archive with META-INF/application.xml,
     * else its errors.
     */
    public synchronized String[] checkApplication() throws RemoteException {
        if (upload == null) {
            throw new IllegalStateException("no upload to check");
        }
        close();
        ArrayList errors = new ArrayList();
        try {
            ZipFile zip = new ZipFile(upload);
            try {
                if (zip.getEntry("META-INF/application.xml") == null) {
                    errors.add("META-INF/application.xml is missing");
                }
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            errors.add("not an archive: " + e.getMessage());
        }
        return errors.isEmpty() ? null : (String[]) errors.toArray(new String[0]);
    }

    void close() throws RemoteException {
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            throw new RemoteException("close", e);
        }
        in = null;
        out = null;
        block = null;
    }

    public synchronized void endCommand(String cmd) throws RemoteException {
        close();
        final DeployedObject o = cmdObject;
        final File target = cmdFile;
        final File up = upload;
        String op = cmdOp;
        cmdOp = null;
        upload = null;
        if (op == null) {
            throw new IllegalStateException("no command open");
        }
        if ("rollback".equals(cmd)) {
            if (up != null) {
                up.delete();
            }
            return;
        }
        if (!"commit".equals(cmd) && !"commitProcess".equals(cmd)) {
            throw new IllegalArgumentException(cmd + ": commit, commitProcess or rollback expected");
        }
        String key = op + " " + o.getType() + " " + o.getName();
        if (up != null) {
            uploads.add(up);
            step(key, new Step() {
                public String apply() throws Exception {
                    keep(up, target, o);
                    return base.toPath().relativize(target.toPath()) + " (" + target.length() + " bytes)";
                }
            });
        } else if ("delete".equals(op)) {
            step(key, new Step() {
                public String apply() throws Exception {
                    target.delete();
                    record(o, false);
                    return "removed";
                }
            });
        }
    }

    /**
     * Moves the file into place as the object's archive and records the object.
     */
    void keep(File file, File target, DeployedObject o) throws Exception {
        target.getParentFile().mkdirs();
        Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        record(o, true);
    }

    /**
     * Adds the object to conf/modules.xml (replacing one of the same type and name), or removes it.
     */
    void record(DeployedObject o, boolean add) throws Exception {
        if (!"application".equals(o.getType()) && !"resourceAdapter".equals(o.getType()) && !"webservice".equals(o.getType())) {
            return;
        }
        File f = new File(base, "conf/modules.xml");
        DeployedModules dm = f.exists() ? (DeployedModules) FileUtility.ReadFromXml(f, new DeployedModules()) : new DeployedModules();
        ArrayList list = new ArrayList();
        DeployedObject[] all = dm.getDeployedObject();
        for (int i = 0; all != null && i < all.length; i++) {
            if (!(o.getType().equals(all[i].getType()) && o.getName().equals(all[i].getName()))) {
                list.add(all[i]);
            }
        }
        if (add) {
            list.add(o);
        }
        dm.setDeployedObject((DeployedObject[]) list.toArray(new DeployedObject[0]));
        FileUtility.WriteFile(f, FileUtility.ToXml(dm));
    }

    public void remove() throws RemoteException {
        close();
        super.remove();
    }
}
