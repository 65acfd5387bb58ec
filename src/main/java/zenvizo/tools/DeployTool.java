/*
 * Command-line and programmatic client that reads and writes a server's configuration and moves
 * deployable archives (ear, rar, jar) to and from it through a remote Deployment object. getOpt
 * fills the instance fields (operation, target, file names, archive, name, path), connect resolves
 * the URL and credentials and obtains the Deployment, and process dispatches on target and
 * operation. Configuration travels as XML text split into string arrays, while archives travel as
 * chunked byte streams bracketed by startCommand and endCommand. processAll and processTransaction
 * reuse process by rewriting the shared fields before each call, so process reads them fresh every
 * time.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.rmi.PortableRemoteObject;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.license.LicenseServerConfig;
import zenvizo.scheduler.QuartzServerConfig;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.runtime.DeployedModules;
import zenvizo.server.deploy.runtime.DeployedObject;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.FailOverConfig;
import zenvizo.server.deploy.runtime.ZenvizoEa;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.server.deploy.runtime.RmiObjectRegistry;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.system.deploy.Deployment;
import zenvizo.server.system.deploy.DeploymentHome;
import zenvizo.server.system.deploy.DeploymentOperation;
import zenvizo.transaction.TxContext;
import zenvizo.util.FileUtility;
import zenvizo.util.JarUtility;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;

public class DeployTool implements DeploymentOperation {

    /**
     * Remote session set by connect or connectAcp; null means not connected, which process checks
     * to reconnect and disconnect checks to skip removal.
     */
    Deployment deployment;
    /**
     * When either this or password is still null at connect, both are replaced from the first
     * member of the "system" group in conf/principals.xml.
     */
    String user;
    String password;
    /**
     * Index into operationName, -1 until -o or setOperation sets it; process uses 0 get, 1 put, 2
     * update, 3 delete, 4 list, and rejects -1.
     */
    int operation = -1;
    /**
     * Index into targetName, -1 until -t or setTarget sets it; process treats 0-6 and 14 as
     * configuration documents and 7-13 and 15 as deployable archives.
     */
    int target = -1;
    /**
     * Rebuilt by process on each call for targets 7-13 and 15; for other targets it keeps whatever
     * an earlier call or setDeployedObject left.
     */
    DeployedObject deployedObject;
    /**
     * From -path; process applies it after all derived defaults, so it overrides them, and for
     * applications it also seeds the default archive name.
     */
    String path;
    /**
     * XML file read on put and written on get for configuration targets; on get, null sends the
     * XML to standard output instead.
     */
    String fileName;
    /**
     * Local archive uploaded on put/update or written on get; when null, process derives it from
     * the object name.
     */
    String archive;
    /**
     * From -n; wins over the name taken from the archive file or its descriptor.
     */
    String name;
    String url;
    XMLJava xml2java = new XMLJava();
    JavaXML java2xml = new JavaXML();
    /**
     * Each element is an Object[5] {operation, target, fileName, archive, path} recorded by one
     * -T; when non-null, main runs processTransaction instead of process.
     */
    ArrayList transaction;
    /**
     * Set by "-t all" (any case); main then runs processAll, which supplies its own targets and
     * file names.
     */
    boolean all;
    /**
     * Set by -F or setForceDeploy; commits an application upload without prompting even when the
     * server reports errors.
     */
    boolean forceDeploy;

    /**
     * For callers that configure through setters; every remote method dereferences deployment, so
     * connect must run first (process does this itself when needed).
     */
    public DeployTool() {
    }

    /**
     * user and password are still null here, so connect always falls back to the principals.xml
     * lookup under the zenvizo.base property; the format options are set only after connecting.
     */
    public DeployTool(String url) throws Exception {
        DeployDescriptor.setXCatalog(null);
        this.url = url;
        connect();
        java2xml.setFormat("allow-java-encodings=false");
        java2xml.setFormat("class-comments=false");
    }

    /**
     * Parses options but does not connect; main calls connect afterwards. On a parse error only
     * the message is printed, then the exception is rethrown, and since main builds this object
     * outside its try block it leaves main.
     */
    public DeployTool(String[] args) throws Exception {
        java2xml.setFormat("allow-java-encodings=false");
        java2xml.setFormat("class-comments=false");
        java2xml.setFormat("indent=2");
        try {
            getOpt(args);
        } catch (Exception x) {
            printHelp(x.getMessage());
            throw x;
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setDeployedObject(DeployedObject deployedObject) {
        this.deployedObject = deployedObject;
    }

    public void setArchive(String archive) {
        this.archive = archive;
    }

    public void setForceDeploy(boolean forceDeploy) {
        this.forceDeploy = forceDeploy;
    }

    /**
     * Prints only the message, not the usage text.
     */
    private void printHelp(String msg) {
        System.err.println("Help:" + msg);
    }

    /**
     * Static so main can call it before any instance exists; operation names are joined with " |
     * ", and each target name is followed by a comma, with "<name>" after indexes 7 and 8 and
     * "[name]" after index 1.
     */
    public static void printUsage() {
        System.err.println("Usage : DeployTool OPTIONS");
        System.err.println("\twhere OPTIONS are:");
        System.err.println("\t[-U(rl) url] : Zenvizo server URL (ie rmi://localhost:1099)");
        System.err.println("\t[-u(ser) userName] : Administration user name");
        System.err.println("\t[-p(assword) password] : Administration user password");
        System.err.print("\t-o(peration) oper : ");
        for (int i = 0; i < operationName.length; i++) {
            if (i != 0) {
                System.err.print(" | ");
            }
            System.err.print(operationName[i]);
        }
        System.err.println();
        System.err.print("\t-t(arget) target : ");
        for (int i = 0; i < targetName.length; i++) {
            System.err.print(targetName[i]);
            if (i == 7 || i == 8) {
                System.err.print("<name>");
            } else if (i == 1) {
                System.err.print("[name]");
            }
            System.err.print(",");
        }
        System.err.println();
        System.err.println("\twhere target are :");
        System.err.println("\t\tS=Zenvizo Server | P=Principals [name] | M=Modules | R=Resources");
        System.err.println("\t\tL=Licenses | JMS=JeeFS server | SCH=Scheduler | FO=FailOver");
        System.err.println("\t\tA=Application | RA=ResourceAdapter | W=WebService");
        System.err.println("\t\tLIB=Library | CLASS=Classes");
        System.err.println("\t\tSLIB=Shared Library | SCLASS=Shared Classes");
        System.err.println("\t[-n name] : name of the Application / ResourceAdapter / WebService / Library to be read / undeploy");
        System.err.println("\t[-a(rchive) fileName] : ear | rar | jar file to be deployed / read");
        System.err.println("\t[-f fileName] : input / output file");
        System.err.println();
    }

    /**
     * Connect to the Zenvizo (deploy) server
     */
    public void connect() throws Exception {
        // This property locates the conf directory for both the server.xml port lookup and the
        // principals.xml credential lookup.
        String zenvizoBase = System.getProperty("zenvizo.base");

        // Only when no URL was supplied: the registry port is read from conf/server.xml and the
        // host is always localhost.
        if (url == null && zenvizoBase != null) {
            StringBuffer sb = new StringBuffer(zenvizoBase);
            sb.append(File.separatorChar).append("conf");
            sb.append(File.separatorChar).append("server.xml");
            ZenvizoServer zenvizoServer = new ZenvizoServer(sb.toString());
            sb = new StringBuffer("rmi://localhost:");
            RmiObjectRegistry registry = zenvizoServer.getRmiObjectRegistry();
            String portNumber = "1099";
            ConfigProperty[] configProperties = registry.getConfigProperty();
            for (int j = 0; j < configProperties.length; j++) {
                String configPropertyName = configProperties[j].getConfigPropertyName();
                if ("portNumber".equals(configPropertyName)) {
                    portNumber = (String) configProperties[j].getConfigPropertyValue();
                    break;
                } else if ("url".equals(configPropertyName)) {
                    URLParser parser = new URLParser((String) configProperties[j].getConfigPropertyValue());
                    portNumber = Integer.toString(parser.getPort());
                    break;
                }
            }
            sb.append(portNumber);
            url = sb.toString();
        }

        // Reached when neither -U nor the zenvizo.base property supplied a URL.
        if (url == null) {
            url = "rmi://localhost:1099";
        }

        // Takes the first member of the "system" group; an encrypted password is decrypted,
        // otherwise the plain one is used. Any exception, such as a missing file, group or base
        // property, is printed and swallowed, and the connection proceeds with whatever user and
        // password were already set.
        if (user == null || password == null) {
            try {
                StringBuffer principalsSb = new StringBuffer(zenvizoBase);
                principalsSb.append(File.separatorChar).append("conf");
                principalsSb.append(File.separatorChar).append("principals.xml");
                Principals principals = (Principals) FileUtility.ReadFromXml(new File(principalsSb.toString()));
                String[] admin = principals.getGroup("system").getMember();
                User principalUser = principals.getUser(admin[0]);
                user = principalUser.getName();
                password = principalUser.getEncryptedPassword();
                if (password != null) {
                    password = principalUser.decrypt(password);
                } else {
                    password = principalUser.getPassword();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }

        URLParser parsed = new URLParser(url);
        // The service path is appended to the url, leaving the url field as it is for a later
        // connect. rmi and acp add "/mgmt/Deploy"; http and https go through the AcpConverter
        // servlet. With any other protocol, deployment stays null.
        if ("rmi".equals(parsed.getProtocol())) {
            Object home = Naming.lookup(url + "/mgmt/Deploy");
            TxContext ctx = new TxContext();
            ctx.setUser(user);
            ctx.setPassword(password);
            // The looked-up object is narrowed to DeploymentHome, and create() yields the session
            // that every other method in this class calls through.
            DeploymentHome deploymentHome = (DeploymentHome) PortableRemoteObject.narrow(home, DeploymentHome.class);
            deployment = deploymentHome.create();

        } else if ("acp".equals(parsed.getProtocol())) {
            connectAcp(url + "/mgmt/Deploy");
        } else if ("http".equals(parsed.getProtocol()) || "https".equals(parsed.getProtocol())) {
            connectAcp(url + "/acp/servlet/AcpConverter/local#mgmt/Deploy");
        }
    }

    /**
     * disconnect
     */
    public void disconnect() {
        // Safe to call repeatedly; removal errors are ignored and the field is cleared regardless,
        // so isConnected turns false and a later process call reconnects.
        if (deployment == null) {
            return;
        }
        try {
            deployment.remove();
        } catch (Exception ex) {
            //ignore
        }
        deployment = null;
    }

    public boolean isConnected() {
        return deployment != null;
    }

    /**
     * Begin a Transaction
     * @return String transactionId
     */
    public String beginTransaction() throws Exception {
        // The returned id must be passed to endTransaction; processTransaction and the put branch
        // of processAll pair the two calls around several process runs.
        return deployment.beginTransaction();
    }

    /**
     * End a Transaction
     * @param String transactionId
     * @param String command (commit | rollback)
     */
    public Map endTransaction(String id, String cmd) throws Exception {
        // The callers in this class print every entry of the returned map as "key = value".
        return deployment.endTransaction(id, cmd);
    }

    /**
     * get ZenvizoServer
     */
    public ZenvizoServer getZenvizoServer() throws Exception {
        // The server returns the XML as an array of strings; StringUtility.ToString joins them and
        // FileUtility.FromXml fills a fresh instance. Every configuration getter below follows
        // this pattern with its own remote call and type.
        String[] t = deployment.getZenvizoServerAsString();
        String xml = StringUtility.ToString(t);
        ZenvizoServer zenvizoServer = (ZenvizoServer) FileUtility.FromXml(xml, new ZenvizoServer());
        return zenvizoServer;
    }

    /**
     * set ZenvizoServer
     */
    public long setZenvizoServer(ZenvizoServer zenvizoServer) throws Exception {
        // Reverse of the getter: the object is serialized to XML, split into an array, and the
        // server's long result is returned unchanged; the other configuration setters follow the
        // same pattern.
        String xml = FileUtility.ToXml(zenvizoServer);
        return deployment.setZenvizoServerAsString(StringUtility.ToArray(xml));
    }

    /**
     * get Principals
     */
    public Principals getPrincipals() throws Exception {
        String[] t = deployment.getPrincipalsAsString();
        String xml = StringUtility.ToString(t);
        Principals principals = (Principals) FileUtility.FromXml(xml, new Principals());
        return principals;
    }

    /**
     * set Principals
     */
    public long setPrincipals(Principals principals) throws Exception {
        String xml = FileUtility.ToXml(principals);
        return deployment.setPrincipalsAsString(StringUtility.ToArray(xml));
    }

    /**
     * get Principals by name
     */
    public Principals getPrincipals(String name) throws Exception {
        // Name-scoped variant; process uses it when -n is given for the principals target.
        String[] t = deployment.getPrincipalsAsString(name);
        String xml = StringUtility.ToString(t);
        Principals principals = (Principals) FileUtility.FromXml(xml, new Principals());
        return principals;
    }

    /**
     * set Principals by name
     */
    public String setPrincipals(String name, Principals principals) throws Exception {
        // Unlike the whole-document setter this returns a String, which process prints.
        String xml = FileUtility.ToXml(principals);
        return deployment.setPrincipalsAsString(name, StringUtility.ToArray(xml));
    }

    /**
     * get DeployedModules
     */
    public DeployedModules getDeployedModules() throws Exception {
        // Deployed modules can only be read; process rejects put for target 2, and processAll's
        // put reads modules.xml only to find which archives to upload.
        String[] t = deployment.getDeployedModulesAsString();
        String xml = StringUtility.ToString(t);
        DeployedModules modules = (DeployedModules) FileUtility.FromXml(xml, new DeployedModules());
        return modules;
    }

    /**
     * get Resources
     */
    public Resources getResources() throws Exception {
        String[] t = deployment.getResourcesAsString();
        String xml = StringUtility.ToString(t);
        Resources resources = (Resources) FileUtility.FromXml(xml, new Resources());
        return resources;
    }

    /**
     * set Resources
     */
    public long setResources(Resources resources) throws Exception {
        String xml = FileUtility.ToXml(resources);
        return deployment.setResourcesAsString(StringUtility.ToArray(xml));
    }

    /**
     * get LicenseConfig
     */
    public LicenseServerConfig getLicenseConfig() throws Exception {
        String[] t = deployment.getLicenseConfigAsString();
        String xml = StringUtility.ToString(t);
        LicenseServerConfig licenseConfig = (LicenseServerConfig) FileUtility.FromXml(xml, new LicenseServerConfig());
        return licenseConfig;
    }

    /**
     * set LicenseConfig
     */
    public long setLicenseConfig(LicenseServerConfig licenseConfig) throws Exception {
        String xml = FileUtility.ToXml(licenseConfig);
        return deployment.setLicenseConfigAsString(StringUtility.ToArray(xml));
    }

    /**
     * get JmsServer
     */
    public JmsServer getJmsServer() throws Exception {
        String[] t = deployment.getJmsServerConfigAsString();
        String xml = StringUtility.ToString(t);
        JmsServer jmsServer = (JmsServer) FileUtility.FromXml(xml, new JmsServer());
        return jmsServer;
    }

    /**
     * set JmsServer
     */
    public long setJmsServer(JmsServer jmsServer) throws Exception {
        String xml = FileUtility.ToXml(jmsServer);
        return deployment.setJmsServerConfigAsString(StringUtility.ToArray(xml));
    }

    /**
     * get QuartzServerConfig
     */
    public QuartzServerConfig getQuartzServerConfig() throws Exception {
        String[] t = deployment.getQuartzServerConfigAsString();
        String xml = StringUtility.ToString(t);
        QuartzServerConfig quartzServerConfig = (QuartzServerConfig) FileUtility.FromXml(xml, new QuartzServerConfig());
        return quartzServerConfig;
    }

    /**
     * set QuartzServerConfig
     */
    public long setQuartzServerConfig(QuartzServerConfig quartzServerConfig) throws Exception {
        String xml = FileUtility.ToXml(quartzServerConfig);
        return deployment.setQuartzServerConfigAsString(StringUtility.ToArray(xml));
    }

    /**
     * get FailOverConfig
     */
    public FailOverConfig getFailOverConfig() throws Exception {
        String[] t = deployment.getFailOverConfigAsString();
        String xml = StringUtility.ToString(t);
        FailOverConfig failOverConfig = (FailOverConfig) FileUtility.FromXml(xml, new FailOverConfig());
        return failOverConfig;
    }

    /**
     * set FailOverConfig
     */
    public long setFailOverConfig(FailOverConfig failOverConfig) throws Exception {
        String xml = FileUtility.ToXml(failOverConfig);
        return deployment.setFailOverConfigAsString(StringUtility.ToArray(xml));
    }

    /**
     * Generic method
     */
    public Object command(Object obj, String command) throws Exception {
        // Passes the object and command string straight to the server and returns its result
        // unchanged.
        return deployment.command(obj, command);
    }

    /**
     * Download a DeployedObject into an archive
     * @param DeployedObject
     * @param String archive
     */
    public void getDeployedObject(DeployedObject dobj, String arName) throws Exception {
        // Opens a GET command for the object; data is then pulled until available reports zero,
        // and the command must end with commit or rollback before another command starts.
        deployment.startCommand(dobj, operationName[0]/*GET*/);
        byte[] buf = new byte[32 * 1024];
        FileOutputStream fos = null;
        int n;
        // available() tells how many bytes of the block returned by read() to write. The loop
        // stops at the first value of zero or less, after which the command is committed. A
        // failed read or write rolls the command back.
        try {
            // The local file is created before any data arrives, so a failing transfer leaves a
            // partial file behind after the rollback.
            fos = new FileOutputStream(arName);
            while ((n = deployment.available()) > 0) {
                buf = deployment.read();
                fos.write(buf, 0, n);
                fos.flush();
            }
        } catch (IOException e) {
            deployment.endCommand("rollback");
            throw e;
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
        // Reached only when the read loop and close succeeded, so a completed download is the only
        // case that commits.
        deployment.endCommand("commit");
    }

    /**
     * Upload a DeployedObject from an archive
     * @param DeployedObject
     * @param String archive
     */
    public String[] putDeployedObject(DeployedObject dobj, String arName) throws Exception {
        return sendDeployedObject(dobj, arName, 1/*put*/);
    }

    /**
     * Update a DeployedObject from an archive
     * @param DeployedObject
     * @param String archive
     */
    public String[] updateDeployedObject(DeployedObject dobj, String arName) throws Exception {
        return sendDeployedObject(dobj, arName, 2/*update*/);
    }

    /**
     * op indexes operationName (1 put, 2 update). The file is streamed in chunks of up to 32768
     * bytes; a 70000-byte ear goes out as 32768, 32768 and 4464. The command is left open: the
     * caller must finish it with commitApplication, commitProcess or rollbackApplication.
     */
    private String[] sendDeployedObject(DeployedObject dobj, String arName, int op) throws Exception {
        deployment.startCommand(dobj, operationName[op]);
        byte[] buf = new byte[32 * 1024];
        FileInputStream fis = new FileInputStream(arName);
        int n;
        try {
            while ((n = fis.read(buf, 0, buf.length)) > 0) {
                deployment.write(buf, 0, n);
            }
        } finally {
            fis.close();
        }
        // For applications the server's check results are returned; process treats a non-null
        // array as errors needing confirmation, and other types return null.
        if (dobj.getType().equals("application")) {
            return deployment.checkApplication();
        }
        return null;
    }

    /**
     * commit an UpdateDeployedObject request
     */
    public void commitApplication() throws Exception {
        // Ends the open upload command with "commit"; process uses it for target 7.
        deployment.endCommand("commit");
    }

    /**
     * commit a process request
     */
    public void commitProcess() throws Exception {
        // Ends the open upload command with "commitProcess"; process uses it for target 15.
        deployment.endCommand("commitProcess");
    }

    /**
     * rollback an UpdateDeployedObject request
     */
    public void rollbackApplication() throws Exception {
        // Discards the open upload; process calls it when the user declines to proceed past
        // reported errors.
        deployment.endCommand("rollback");
    }

    /**
     * delete a DeployedObject
     * @param DeployedObject
     */
    public void deleteDeployedObject(DeployedObject dobj) throws Exception {
        // Delete has no data phase, so the command is committed as soon as it starts.
        deployment.startCommand(dobj, operationName[3]/*delete*/);
        deployment.endCommand("commit");
    }

    /**
     * get list of Libraries
     */
    public String[] listLibrary() throws Exception {
        return listLib("library");
    }

    /**
     * get list of SharedLibraries
     */
    public String[] listSharedLibrary() throws Exception {
        return listLib("slibrary");
    }

    /**
     * get list of Classes
     */
    public String[] listClasses() throws Exception {
        return listLib("classes");
    }

    /**
     * get list of Shared Classes
     */
    public String[] listSharedClasses() throws Exception {
        return listLib("sclasses");
    }

    /**
     * Builds a placeholder object whose type and name are both the category, runs the list
     * command, spools the streamed listing into a temporary file and then returns its lines, one
     * entry per line. An empty stream yields an empty array.
     */
    private String[] listLib(String type) throws Exception {
        DeployedObject deployedObject = new DeployedObject();
        deployedObject.setType(type);
        deployedObject.setName(type);

        deployment.startCommand(deployedObject, operationName[4]/*list*/);
        byte[] buf = new byte[32 * 1024];
        int n;

        // The temporary file is named after the category, e.g. "library_list" followed by a
        // generated part and ".tmp".
        File listFile = File.createTempFile(type + "_list", ".tmp");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(listFile);
            while ((n = deployment.available()) > 0) {
                buf = deployment.read();
                fos.write(buf, 0, n);
                fos.flush();
            }
        } catch (IOException e) {
            deployment.endCommand("rollback");
            throw e;
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
        deployment.endCommand("commit");

        // Read back only after the command is committed and the output stream closed, so the file
        // holds the whole listing.
        LineNumberReader lnr = new LineNumberReader(new FileReader(listFile));
        ArrayList lines = new ArrayList();

        try {
            // The loop has an empty body; its update clause adds each line until readLine returns
            // null.
            for (String s; (s = lnr.readLine()) != null; lines.add(s));
        } finally {
            lnr.close();
        }
        listFile.delete();

        return (String[]) lines.toArray(new String[lines.size()]);
    }

    /**
     * generate WebservicesClient
     * @param name WebservicesClient name
     * @param wsdlUrl WSDL url
     */
    public void generateWSClient(String name, String wsdlUrl) throws Exception {
        // The WSDL URL travels in the object's path field.
        DeployedObject deployedObject = new DeployedObject();
        deployedObject.setType("webservice");
        deployedObject.setName(name);
        deployedObject.setPath(wsdlUrl);

        // Only starts the generate-client command; no data is read and no endCommand is issued in
        // this method.
        deployment.startCommand(deployedObject, operationName[5]/*generate-client*/);
    }

    /**
     * Process a command
     */
    public void process() throws Exception {
        // Lets process run after setters alone; main and the batch modes already connect, so
        // repeated calls reuse the same session.
        if (deployment == null) {
            connect();
        }
        if (target == 7 || target == 15 || target == 8 || target == 9 || target == 10 || target == 11 || target == 12 || target == 13) {
            // Deploy and list have a deployed object

            deployedObject = new DeployedObject();
            // Default name is the archive's file name without its last extension: "/tmp/shop.ear"
            // gives "shop" and "a.b.jar" gives "a.b", while ".ear" keeps its whole name because
            // the dot must be past position 0.
            if (archive != null) {
                File arc = new File(archive);
                String baseName = arc.getName();
                int pos;
                if ((pos = baseName.lastIndexOf(".")) > 0) {
                    baseName = baseName.substring(0, pos);
                }
                deployedObject.setName(baseName);
                // For applications the name and path come from META-INF/zenvizo-ea.xml in the
                // archive: the name is the first enterprise application's name and the path is the
                // directory of its first rt-ejb-jar entry, so "apps/shop/shop-ejb.jar" gives
                // "apps/shop" and a name without a slash is kept whole. Any failure is printed,
                // and whatever was set before it stays.
                if (target == 7 || target == 15) {
                    try {
                        byte[] content = JarUtility.getContent(arc, "META-INF/zenvizo-ea.xml");
                        String xml = new String(content);
                        ZenvizoEa zenvizoEa = (ZenvizoEa) new XMLJava().convert(xml, new ZenvizoEa());
                        EnterpriseApplication ea = zenvizoEa.getEnterpriseApplication()[0];
                        deployedObject.setName(ea.getApplicationName());
                        String jarPath = ea.getRtEjbJar()[0].getName();
                        int slash = jarPath.lastIndexOf('/');
                        if (slash != -1) {
                            jarPath = jarPath.substring(0, slash);
                        }
                        deployedObject.setPath(jarPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (target == 8) {
                    // Resource adapters live under connectors/, web services under websvcs-res/,
                    // and the four library kinds use the bare name as path.
                    deployedObject.setPath("connectors/" + baseName);
                } else if (target == 9) {
                    deployedObject.setPath("websvcs-res/" + baseName);
                } else if (target == 10) {
                    deployedObject.setPath(baseName);
                } else if (target == 11) {
                    deployedObject.setPath(baseName);
                } else if (target == 12) {
                    deployedObject.setPath(baseName);
                } else if (target == 13) {
                    deployedObject.setPath(baseName);
                }
            }

            // Applied after the archive-derived name, so -n always wins, even over the
            // descriptor's application name.
            if (name != null) {
                deployedObject.setName(name);
            }
            // Only list (operation 4) may run without a name, since it enumerates a whole
            // category.
            if (deployedObject.getName() == null && operation != 4) //list any
            {
                throw new IllegalArgumentException("No name defined for DeployedObject");
            }

            if (target == 7 || target == 15) {
                deployedObject.setType("application");
                // -path optional for deploy
                if (deployedObject.getPath() == null) {
                    // With no path from the descriptor, applications default to apps/<name>.
                    deployedObject.setPath("apps/" + deployedObject.getName());
                }

                // default archive from path
                if (archive == null) {
                    // The default archive comes from -path if given, else from the derived path,
                    // with a leading "file:" and then one leading "apps/" removed:
                    // "file:apps/shop" and "apps/shop" both give "shop.ear".
                    String p;
                    if (path == null) {
                        p = deployedObject.getPath();
                    } else {
                        p = path;
                    }
                    if (p.startsWith("file:")) {
                        p = p.substring(5);
                    }
                    if (p.startsWith("apps/")) {
                        p = p.substring(5);
                    }

                    archive = p + ".ear";
                }

            } else if (target == 8) {
                deployedObject.setType("resourceAdapter");
                // Always rebuilt from the final name, so "-a billing.rar -n pay" gives path
                // connectors/pay while the archive stays billing.rar.
                deployedObject.setPath("connectors/" + deployedObject.getName());

                // default archive from name
                if (archive == null) {
                    archive = deployedObject.getName() + ".rar";
                }

            } else if (target == 9) {
                deployedObject.setType("webservice");
                // Same rule as resource adapters, under websvcs-res/ and with a .jar default
                // archive.
                deployedObject.setPath("websvcs-res/" + deployedObject.getName());

                // default archive from name
                if (archive == null) {
                    archive = deployedObject.getName() + ".jar";
                }
            } else if (target == 10) {
                deployedObject.setType("library");

                // Skipped for list, where the name may be null.
                if (deployedObject.getName() != null) {
                    deployedObject.setPath(deployedObject.getName());
                }

                // default archive from name
                if (archive == null) {
                    // The name becomes the archive, with ".jar" added unless already present:
                    // "util" gives "util.jar" and "util.jar" stays; with no name (list) it stays
                    // null.
                    archive = deployedObject.getName();
                    if (archive != null && !archive.endsWith(".jar")) {
                        archive = archive + ".jar";
                    }
                }
            } else if (target == 12) {
                // Shared libraries, classes and shared classes below follow the library rules with
                // their own type strings.
                deployedObject.setType("slibrary");

                if (deployedObject.getName() != null) {
                    deployedObject.setPath(deployedObject.getName());
                }

                // default archive from name
                if (archive == null) {
                    archive = deployedObject.getName();
                    if (archive != null && !archive.endsWith(".jar")) {
                        archive = archive + ".jar";
                    }
                }
            } else if (target == 11) {
                deployedObject.setType("classes");

                if (deployedObject.getName() != null) {
                    deployedObject.setPath(deployedObject.getName());
                }

                // default archive from name
                if (archive == null) {
                    archive = deployedObject.getName();
                    if (archive != null && !archive.endsWith(".jar")) {
                        archive = archive + ".jar";
                    }
                }
            } else if (target == 13) {
                deployedObject.setType("sclasses");

                if (deployedObject.getName() != null) {
                    deployedObject.setPath(deployedObject.getName());
                }

                // default archive from name
                if (archive == null) {
                    archive = deployedObject.getName();
                    if (archive != null && !archive.endsWith(".jar")) {
                        archive = archive + ".jar";
                    }
                }
            }
        }

        // Applied last, so it overrides every derived path for deployable targets.
        if (path != null) {
            deployedObject.setPath(path);
        }

        // Operation and target are validated only here, after the archive block; with target -1
        // that block is skipped, so the target error is the one reported.
        if (operation == -1) {
            throw new IllegalArgumentException("operation not supported");
        }
        if (target == -1) {
            throw new IllegalArgumentException("target not supported");
        }

        // Diagnostic on standard error; for configuration targets this may print null or an object
        // left from an earlier call.
        System.err.println("deployedObject: " + deployedObject);

        // Configuration targets accept get (0) and put (1), except modules, which is get only; put
        // requires fileName, get writes it or prints to standard output. Any other operation on
        // them throws UnsupportedOperationException.
        switch (target) {
            case 0: //zenvizoServer
                {
                    if (operation == 1) //put
                    {
                        ZenvizoServer conf = (ZenvizoServer) FileUtility.ReadFromXml(new File(fileName));
                        setZenvizoServer(conf);
                    } else if (operation == 0) //get
                    {
                        ZenvizoServer conf = getZenvizoServer();
                        String xml = FileUtility.ToXml(conf);
                        if (fileName != null) {
                            FileUtility.WriteFile(new File(fileName), xml);
                        } else {
                            System.out.println(xml);
                        }
                    } else {
                        throw new UnsupportedOperationException();
                    }
                    break;
                }
            case 1: //principals
                {
                    if (operation == 1) //put
                    {
                        Principals conf = (Principals) FileUtility.ReadFromXml(new File(fileName));
                        // With -n only that name's principals are sent and the server's String
                        // result is printed; otherwise the whole document is sent and its long
                        // result printed.
                        if (name == null) {
                            long t = setPrincipals(conf);
                            System.out.println(t);
                        } else {
                            String md5 = setPrincipals(name, conf);
                            System.out.println(md5);
                        }
                    } else if (operation == 0) //get
                    {
                        Principals principal;
                        if (name == null) {
                            principal = getPrincipals();
                        } else {
                            principal = getPrincipals(name);
                        }
                        String xml = FileUtility.ToXml(principal);
                        if (fileName != null) {
                            FileUtility.WriteFile(new File(fileName), xml);
                        } else {
                            System.out.println(xml);
                        }
                    } else {
                        throw new UnsupportedOperationException();
                    }
                    break;
                }
            case 2: //modules
                {
                    if (operation == 0) //get
                    {
                        DeployedModules conf = getDeployedModules();
                        String xml = FileUtility.ToXml(conf);
                        if (fileName != null) {
                            FileUtility.WriteFile(new File(fileName), xml);
                        } else {
                            System.out.println(xml);
                        }
                    } else {
                        throw new UnsupportedOperationException();
                    }
                    break;
                }
            case 3: //resources
                {
                    if (operation == 1) //put
                    {
                        Resources conf = (Resources) FileUtility.ReadFromXml(new File(fileName));
                        setResources(conf);
                    } else if (operation == 0) //get
                    {
                        Resources conf = getResources();
                        String xml = FileUtility.ToXml(conf);
                        if (fileName != null) {
                            FileUtility.WriteFile(new File(fileName), xml);
                        } else {
                            System.out.println(xml);
                        }
                    } else {
                        throw new UnsupportedOperationException();
                    }
                    break;
                }
            case 4: //licenses
                {
                    if (operation == 1) //put
                    {
                        LicenseServerConfig conf = (LicenseServerConfig) FileUtility.ReadFromXml(new File(fileName), new LicenseServerConfig());
                        setLicenseConfig(conf);
                    } else if (operation == 0) //get
                    {
                        LicenseServerConfig conf = getLicenseConfig();
                        String xml = FileUtility.ToXml(conf);
                        if (fileName != null) {
                            FileUtility.WriteFile(new File(fileName), xml);
                        } else {
                            System.out.println(xml);
                        }
                    } else {
                        throw new UnsupportedOperationException();
                    }
                    break;
                }
            case 5: //jms server
                {
                    if (operation == 1) //put
                    {
                        JmsServer conf = (JmsServer) FileUtility.ReadFromXml(new File(fileName));
                        setJmsServer(conf);
                    } else if (operation == 0) //get
                    {
                        JmsServer conf = getJmsServer();
                        String xml = FileUtility.ToXml(conf);
                        if (fileName != null) {
                            FileUtility.WriteFile(new File(fileName), xml);
                        } else {
                            System.out.println(xml);
                        }
                    } else {
                        throw new UnsupportedOperationException();
                    }
                    break;
                }
            case 6: //scheduler
                {
                    if (operation == 1) //put
                    {
                        QuartzServerConfig conf = (QuartzServerConfig) FileUtility.ReadFromXml(new File(fileName), new QuartzServerConfig());
                        setQuartzServerConfig(conf);
                    } else if (operation == 0) //get
                    {
                        QuartzServerConfig conf = getQuartzServerConfig();
                        String xml = FileUtility.ToXml(conf);
                        if (fileName != null) {
                            FileUtility.WriteFile(new File(fileName), xml);
                        } else {
                            System.out.println(xml);
                        }
                    } else {
                        throw new UnsupportedOperationException();
                    }
                    break;
                }
            case 7:
            case 15: // application
                {
                    switch (operation) {
                        case 0: //get
                            // Downloads into the archive path computed above, e.g. shop.ear.
                            getDeployedObject(deployedObject, archive);
                            break;
                        case 1: //put
                        case 2: //update
                            {
                                String[] errors;
                                if (operation == 1) {
                                    errors = putDeployedObject(deployedObject, archive);
                                } else {
                                    errors = updateDeployedObject(deployedObject, archive);
                                }
                                // The user is shown the server's errors and asked; "y" in any case
                                // commits, while any other answer, an empty line or end of input
                                // (null) rolls back. With -F the prompt is skipped and the upload
                                // is committed despite errors.
                                if (errors != null && !forceDeploy) {
                                    System.out.println("Deployment errors :");
                                    for (int i = 0; i < errors.length; i++) {
                                        System.out.println("\t" + errors[i]);
                                    }
                                    System.out.print("Do you want to proceed anyway (y/N) ? ");
                                    BufferedReader stdin =
                                            new BufferedReader(new InputStreamReader(System.in));
                                    String line = stdin.readLine();

                                    if ("y".equalsIgnoreCase(line)) {
                                        // Target 15 commits with commitProcess, target 7 with
                                        // commitApplication.
                                        if (target == 15) {
                                            commitProcess();
                                        } else {
                                            commitApplication();
                                        }
                                    } else {
                                        rollbackApplication();
                                    }
                                } else {
                                    if (target == 15) {
                                        commitProcess();
                                    } else {
                                        commitApplication();
                                    }
                                }
                                break;
                            }
                        case 3: //delete
                            deleteDeployedObject(deployedObject);
                            break;
                        // Other operations start no command for applications, so nothing is left
                        // open.
                        default:
                            break;
                    }
                    break;
                }
            case 8:
            case 9:
            case 10: //library
            case 11: //classes
            case 12: //sharedlibrary
            case 13: //sharedclasses
                {
                    // List for the four library kinds goes through listLib, which runs its own
                    // command, and the break below leaves the target switch before a second
                    // command would start.
                    if (target == 10 || target == 11 || target == 12 || target == 13) {
                        if (operation == 4) //method list
                        {
                            String[] list = null;
                            if (target == 10) {
                                list = listLibrary();
                            } else if (target == 11) {
                                list = listClasses();
                            } else if (target == 12) {
                                list = listSharedLibrary();
                            } else if (target == 13) {
                                list = listSharedClasses();
                            }
                            for (int i = 0; list != null && i < list.length; i++) {
                                System.out.println(list[i]);
                            }
                            break;
                        }
                    }

                    // Every other operation on targets 8-13 runs as one command named directly by
                    // operationName[operation]; operations without a data phase are committed at
                    // once.
                    deployment.startCommand(deployedObject, operationName[operation]);
                    byte[] buf = new byte[32 * 1024];
                    int n;
                    switch (operation) {
                        case 0: //get
                            {
                                FileOutputStream fos = null;
                                try {
                                    fos = new FileOutputStream(archive);
                                    // Same pull loop as getDeployedObject: available gives the
                                    // byte count of the block read returns, and an IO failure
                                    // rolls back and skips the commit.
                                    while ((n = deployment.available()) > 0) {
                                        buf = deployment.read();
                                        fos.write(buf, 0, n);
                                        fos.flush();
                                    }
                                } catch (IOException e) {
                                    deployment.endCommand("rollback");
                                    throw e;
                                } finally {
                                    if (fos != null) {
                                        fos.close();
                                    }
                                }
                                break;
                            }
                        case 1: //put
                        case 2: //update
                            {
                                // put and update upload the archive without the server check
                                // applications get, so no confirmation is asked; the block then
                                // falls through to the break and the commit below.
                                FileInputStream fis = new FileInputStream(archive);
                                try {
                                    while ((n = fis.read(buf, 0, buf.length)) > 0) {
                                        deployment.write(buf, 0, n);
                                    }
                                } finally {
                                    fis.close();
                                }
                            }
                        case 3: //delete
                        default:
                            break;
                    }
                    deployment.endCommand("commit");
                    break;
                }
            case 14: //fail-over
                {
                    if (operation == 1) //put
                    {
                        FailOverConfig conf = (FailOverConfig) FileUtility.ReadFromXml(new File(fileName));
                        setFailOverConfig(conf);
                    } else if (operation == 0) //get
                    {
                        FailOverConfig conf = getFailOverConfig();
                        String xml = FileUtility.ToXml(conf);
                        if (fileName != null) {
                            FileUtility.WriteFile(new File(fileName), xml);
                        } else {
                            System.out.println(xml);
                        }
                    } else {
                        throw new UnsupportedOperationException();
                    }
                    break;
                }
            default: //exception
                // Any target value not handled above.
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Each option takes the next argument only if one exists; a trailing option with no value, or
     * an unknown word, is silently skipped. -o and -t accept only their short forms and must match
     * an operationName or targetName entry exactly, while "-t all" in any case sets the all flag.
     */
    private void getOpt(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (("-U".equals(args[i]) || "-url".equals(args[i])) && i < args.length - 1) {
                url = args[++i];
            } else if (("-u".equals(args[i]) || "-user".equals(args[i])) && i < args.length - 1) {
                user = args[++i];
            } else if (("-p".equals(args[i]) || "-password".equals(args[i])) && i < args.length - 1) {
                password = args[++i];
            } else if (("-o".equals(args[i]) && i < args.length - 1)) {
                String s = args[++i];
                int j;
                for (j = 0; j < operationName.length; j++) {
                    if (s.equals(operationName[j])) {
                        operation = j;
                        break;
                    }
                }
                // No entry matched; the constructor prints this message before rethrowing.
                if (operation == -1) {
                    throw new IllegalArgumentException(s + ": unsupported operation");
                }
            } else if ("-t".equals(args[i]) && i < args.length - 1) {
                String s = args[++i];
                if (!"all".equalsIgnoreCase(s)) {
                    int j;
                    for (j = 0; j < targetName.length; j++) {
                        if (s.equals(targetName[j])) {
                            target = j;
                            break;
                        }
                    }
                    if (target == -1) {
                        throw new IllegalArgumentException(s + ": unsupported target");
                    }
                } else {
                    all = true;
                }
            } else if ("-f".equals(args[i]) && i < args.length - 1) {
                fileName = args[++i];
            } else if ("-a".equals(args[i]) && i < args.length - 1) {
                archive = args[++i];
            } else if ("-n".equals(args[i]) && i < args.length - 1) {
                name = args[++i];
            } else if ("-path".equals(args[i]) && i < args.length - 1) {
                path = args[++i];
            } else if ("-T".equals(args[i])) {
                // Create the first time a new ArrayList and add a
                // transaction object
                if (transaction == null) {
                    transaction = new ArrayList();
                }
                // Snapshot of the values parsed so far, so "-o put -t S -f a.xml -T -t P -f b.xml
                // -T" gives two put entries. name is not stored, so every entry later sees the
                // last -n on the command line.
                Object[] entry = new Object[5];
                entry[0] = new Integer(operation);
                entry[1] = new Integer(target);
                entry[2] = fileName;
                entry[3] = archive;
                entry[4] = path;
                transaction.add(entry);

            } else if ("-F".equals(args[i])) {
                // Takes no value.
                forceDeploy = true;
            }
        }
    }

    void connectAcp(String url) throws Exception {
        TxContext ctx = new TxContext();
        ctx.setUser(user);
        ctx.setPassword(password);

        // the ACP stub is loaded by reflection
        Class homeClass = Class.forName("zenvizo.server.system.deploy.DeploymentHomeAcpStub");
        Class[] ctorTypes = {String.class};
        Constructor constructor =
                homeClass.getDeclaredConstructor(ctorTypes);
        Object[] param = {url};
        Object home = constructor.newInstance(param);
        Method createMethod = homeClass.getDeclaredMethod("create", (Class[]) null);
        deployment = (Deployment) createMethod.invoke(home, (Object[]) null);
    }

    /**
     * Runs every -T entry inside one server transaction: each entry is copied back into the
     * fields, process runs, and the transaction is committed with its result map printed. An
     * exception from any entry propagates before endTransaction is reached.
     */
    void processTransaction() throws Exception {
        String id = beginTransaction();
        for (int i = 0; i < transaction.size(); i++) {
            Object[] entry = (Object[]) transaction.get(i);
            operation = ((Integer) entry[0]).intValue();
            target = ((Integer) entry[1]).intValue();
            fileName = (String) entry[2];
            archive = (String) entry[3];
            path = (String) entry[4];
            process();
        }
        Map map = endTransaction(id, "commit");
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            System.out.println(key + " = " + map.get(key));
        }
    }

    /**
     * "-t all" mode. get writes every configuration document into the current directory and then
     * downloads each application and resource adapter; put uploads those files and archives inside
     * one transaction. Any other operation does nothing.
     */
    void processAll() throws Exception {
        if (operation == 0) //get
        {
            fileName = "server.xml";
            target = 0;
            process();
            fileName = "principals.xml";
            target = 1;
            process();
            fileName = "modules.xml";
            target = 2;
            process();
            fileName = "resources.xml";
            target = 3;
            process();
            fileName = "license.xml";
            target = 4;
            process();
            fileName = "scheduler.xml";
            target = 6;
            process();
            fileName = "jeefs.xml";
            target = 5;
            process();
            fileName = "fail-over.xml";
            target = 14;
            process();
            // Reads back the modules.xml just written to find what to download; the name and
            // archive fields stay set to the last object afterwards.
            DeployedModules dm = (DeployedModules) FileUtility.ReadFromXml(new File("modules.xml"));
            for (int i = 0; i < dm.getDeployedObject().length; i++) {
                DeployedObject dob = dm.getDeployedObject()[i];
                if ("application".equals(dob.getType())) {
                    // Objects whose path is "zenvizo/server/system" are never downloaded or
                    // redeployed.
                    if ("zenvizo/server/system".equals(dob.getPath())) {
                        continue;
                    }
                    target = 7;
                    name = dob.getName();
                    archive = dob.getName() + ".ear";
                    process();
                } else if ("resourceAdapter".equals(dob.getType())) {
                    target = 8;
                    name = dob.getName();
                    archive = dob.getName() + ".rar";
                    process();
                }
            }
        } else if (operation == 1) //put
        {
            // The whole restore, configuration and archives, is committed at the end as one
            // transaction; modules.xml is not uploaded, only read to list the archives.
            String id = beginTransaction();
            fileName = "server.xml";
            target = 0;
            process();
            fileName = "principals.xml";
            target = 1;
            process();
            fileName = "resources.xml";
            target = 3;
            process();
            fileName = "license.xml";
            target = 4;
            process();
            fileName = "scheduler.xml";
            target = 6;
            process();
            fileName = "jeefs.xml";
            target = 5;
            process();
            fileName = "fail-over.xml";
            target = 14;
            process();
            DeployedModules dm = (DeployedModules) FileUtility.ReadFromXml(new File("modules.xml"));
            for (int i = 0; i < dm.getDeployedObject().length; i++) {
                DeployedObject dob = dm.getDeployedObject()[i];
                try {
                    if ("application".equals(dob.getType())) {
                        if ("zenvizo/server/system".equals(dob.getPath())) {
                            continue;
                        }
                        target = 7;
                        name = dob.getName();
                        archive = dob.getName() + ".ear";
                        // Each archive is first tried as an update of an existing deployment.
                        operation = 2;
                        process();
                    } else if ("resourceAdapter".equals(dob.getType())) {
                        target = 8;
                        name = dob.getName();
                        archive = dob.getName() + ".rar";
                        operation = 2;
                        process();
                    }
                } catch (IllegalArgumentException iae) {
                    // switch to put
                    operation = 1;
                    process();
                }
            }
            Map map = endTransaction(id, "commit");
            Iterator it = map.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                System.out.println(key + " = " + map.get(key));
            }
        }
    }

    /**
     * Without arguments only the usage is printed. Otherwise one of three modes runs: processAll
     * for "-t all", process for a single command, or processTransaction when -T entries were
     * recorded. Argument errors print their message, IllegalStateException adds a re-synchronize
     * hint, and disconnect runs in every case.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            printUsage();
            return;
        }
        DeployTool dt = new DeployTool(args);
        try {
            dt.connect();
            if (dt.all) {
                dt.processAll();
            } else if (dt.transaction == null) {
                dt.process();
            } else {
                dt.processTransaction();
            }
        } catch (IllegalArgumentException e) {
            if (e.getMessage().equals("no args")) {
                printUsage();
            } else {
                System.err.println(e.toString());
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            System.err.println("Please re-synchronize: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                dt.disconnect();
            } catch (Exception ee) {
            }
        }
    }
}
