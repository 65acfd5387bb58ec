/*
 * Checks from the command line, or from other code, whether a Zenvizo server answers, in one of
 * three modes chosen by getopts or the setters: an HTTP probe of the Jakarta port, a license
 * check, or a query of the management EJB. isAlive drives every mode. It first loads server.xml
 * through setZenvizo and fills in any domain, name, url and credentials that were not given,
 * reading principals.xml for the credentials. In the EJB mode it picks the lookup by the url
 * protocol, then asks the management bean for the J2EEServer entry and copies its name, version
 * and directory into the srv fields that the getters expose. checkCluster adds the failover status
 * page when server.xml names a failover config, and the options must be set before isAlive runs,
 * since it reads and fills the same fields.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.ObjectName;
import javax.management.j2ee.Management;
import javax.management.j2ee.ManagementHome;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import zenvizo.convert.XMLJava;
import zenvizo.license.client.LicenseClientImpl;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.FailOverConfig;
import zenvizo.server.deploy.runtime.FailoverServer;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.RmiObjectRegistry;
import zenvizo.server.deploy.runtime.User;
import zenvizo.transaction.TxContext;
import zenvizo.util.Cipher;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.URLParser;


public class Ping {  

   /**
    * Parser states for getopts: ARG_OPTION expects a flag, and each other value says which field
    * the next argument fills.
    */
   final static int ARG_OPTION=0; 
   final static int ARG_USR=1; 
   final static int ARG_PWD=2; 
   final static int ARG_URL=3;
   final static int ARG_TO=4; 
   final static int ARG_TO2=5; 
   final static int ARG_NAME=6; 
   final static int ARG_DOMAIN=7;
   final static int ARG_LIC=8;          

   /**
    * These stay null until a flag or setter gives them; isAlive fills the missing ones in place,
    * so later calls on the same object reuse the values found by the first call.
    */
   String user=null;
   String password=null;
   String url=null;
   String name,domain;
   String host;
   /**
    * Port used by setHost and setPort; 0 means not set, which setHost turns into 1099.
    */
   int prt;
   String zenvizoBase;
   ZenvizoServer zenvizoServer;
   boolean checkJakarta=false;
   boolean checkJakartaWithNewLine=false;
   /**
    * Number of probe rounds in the HTTP check, each about one second; -j or -J replaces the
    * default of 60.
    */
   int jakartaTimeout=60;
   boolean waitForKey=false;
   boolean checkLicense=false;
   
   /**
    * Filled by isAlive from the management bean. They stay empty strings until a server answers,
    * and after a false return for rmi or jbrmi they may describe another server found on the same
    * registry.
    */
   String srvDomain="";
   String srvName="";
   String srvDir="";
   String srvVersion="";
   String clusterInfo="";
   /**
    * Line separator used to join the status lines kept in clusterInfo.
    */
   String nl=System.getProperty("line.separator");
     
   
   /**
    * Every path needs zenvizo.base to find conf/server.xml and conf/principals.xml. The
    * IllegalArgumentException makes main print the usage text.
    */
   public Ping() throws Exception {
     zenvizoBase=System.getProperty ("zenvizo.base");
     if (zenvizoBase==null) throw new IllegalArgumentException("zenvizo.base not set!");
   }
   
   public void setArgs(String[] args) {
     getopts(args);      
   }
   
   /**
    * Reads server.xml only when no server was given through setZenvizoServer, so repeated calls
    * parse it at most once.
    */
   void setZenvizo () throws IOException {
      if (zenvizoServer==null) {
         StringBuffer sb=new StringBuffer(zenvizoBase);
         sb.append(File.separatorChar).append("conf");
         sb.append(File.separatorChar).append("server.xml");
         zenvizoServer=new ZenvizoServer(sb.toString());    
      }
     
   }
   
   /**
    * Returns true only when the management EJB answers and, for rmi and jbrmi, lists the server
    * named by domain and name. Missing domain and name are filled in from the zenvizo.name property
    * and then from server.xml.
    */
   public boolean isAlive (boolean verbose) throws Exception {
     
      
         // Runs first because the domain, name, ports, Tomcat port and failover config all come
         // from server.xml.
         setZenvizo();
     
         if (domain == null) domain=zenvizoServer.getDomainName();
         if (name == null) {
           name=System.getProperty("zenvizo.name");
           if (name == null) name=zenvizoServer.getName(); 
         }
         
         // Default registry port, also used by the license check. It is replaced from server.xml
         // only when no url was given, so with -U the license check still goes to port 1099.
         String portNumber="1099";

         if (url == null && !checkJakarta) {
            StringBuffer sb=new StringBuffer("rmi://localhost:");
            RmiObjectRegistry or=zenvizoServer.getRmiObjectRegistry();
            ConfigProperty[] cp=or.getConfigProperty();
            for (int j=0;j < cp.length;j++) {           
            	
               String cpn=cp[j].getConfigPropertyName();
               
               if ("portNumber".equals(cpn)) {
                  portNumber=(String)cp[j].getConfigPropertyValue(); 
                  break;
               }
               else if ("url".equals(cpn)) {
                  URLParser up=new URLParser((String)cp[j].getConfigPropertyValue());
                  portNumber=Integer. toString(up.getPort());
                  break;
               }
            }
           
            sb.append(portNumber);
            url=sb.toString();
         }
         
       if (checkJakarta) {
          // The probe always connects to localhost; from the url only the port is used, and that
          // is 80 when the url has none.
          int port=8080;
           if (url == null) {
              port=zenvizoServer.getTomcatConfig().getHttpPort();
              url="http://localhost:"+port;
           }
           else {
                   URLParser up=new URLParser(url);
                   port=up.getPort();  
                   if (port == -1) port=80;  
           }
           
           if (verbose) System.out.println("Waiting " + jakartaTimeout + " s. for server " + url);
           long ms=System.currentTimeMillis();
           boolean connected=false;
           boolean ready=false;
           int loop=0;
           Socket sock=null;
           // Each round opens a socket, sends a minimal GET and waits up to one second for a
           // reply; any read that does not throw, even an empty one, counts as ready. A refused
           // connection sleeps one second, while a read timeout does not sleep because the read
           // already waited a second.
           while (!ready) {
        	 
        	  
              connected=false;
              try { 
            	    sock=new Socket("localhost",port);
            	    sock.setSoTimeout(1000);
            	    connected=true;
                 OutputStream out=sock.getOutputStream();
                 InputStream in=sock.getInputStream();
                 out.write("GET /\r\n".getBytes());
                 byte[] buff=new byte[1024];
                 int l=in.read(buff,0,1024);
                 if (verbose) {
                   if (l > 0) 
                     System.out.println("\tHttp received " + new String(buff,0,l));
                   else System.out.println("\tHttp received nothing " + l);
                 }
                 ready=true;
              }
              catch (Exception ioe) {
            	if (!connected) try { Thread.sleep(1000); } catch (Exception e) {}  
                if (verbose) {
                  System.out.print (connected ? "*" : ".");
                  if (checkJakartaWithNewLine) System.out.println();
                }
                
              }
              finally {
                // Closes only when this round's constructor succeeded; otherwise sock still holds
                // the socket of an earlier round.
                if (connected) try { sock.close(); } catch (Exception e) {}
              }
              
              // The loop runs at most jakartaTimeout + 1 rounds: with the default of 60, loop
              // reaches 61 and the check 61 > 60 ends it.
              loop++;
              if (loop > jakartaTimeout) break; 
           }
            
            if (verbose && ready) {
               System.out.println();
               System.out.println("HTTP Server is up and running");         
            }
            
            else if (!ready){
              // The down message is printed even when verbose is false.
              System.out.println();
              System.out.println("HTTP Server is down at " + url);
            }
            return ready;
       }
       
       else if (checkLicense) {
         // Hands over to the license client's command-line entry, with the local registry url
         // built from portNumber; what the user sees is what that client prints.
         boolean running=false;
         String[] args=new String[2];
         args[0]="-url";
         args[1]="rmi://localhost:" + portNumber;
         LicenseClientImpl.main(args);
         return running;
       }
         
         if (verbose) System.out.println("Checking server " + url + " domain=" + domain + " name=" + name + " user=" + user);
         // Missing credentials come from the first member of the system group in principals.xml,
         // and this also replaces a user who was given without a password. An encrypted password
         // is decrypted, otherwise the plain one is used. Any failure is only printed, and the
         // check goes on with whatever values were set.
         if (user == null || password == null) {
           try {
           
            StringBuffer sb=new StringBuffer(zenvizoBase); 
            sb.append(File.separatorChar).append("conf");
            sb.append(File.separatorChar).append("principals.xml");
            Principals principals=(Principals)FileUtility.ReadFromXml(new File(sb.toString()));
            String[] admin=principals.getGroup("system").getMember();
            User usr=principals.getUser(admin[0]);
            user=usr.getName();
            password=usr.getEncryptedPassword();
            if (password != null) {
              password=Cipher.decrypt("WL", password);
            }
            else password=usr.getPassword();
           }catch (Exception ee) { ee.printStackTrace(); }
          }
          
          // The cluster report runs before the EJB lookup, and its outcome does not change the
          // result.
          if (zenvizoServer.getFailOverConfig() != null) checkCluster(verbose);
         
          TxContext ctx=new TxContext();
          ctx.setUser(user);
          ctx.setPassword(password);   
          
          Management management=null;
          URLParser parsed=new URLParser(url);
                
         // Each protocol gets the management EJB in its own way. For rmi, acp, http and https any
         // lookup error counts as "down" and returns false. jbrmi and jbacp errors are thrown to
         // the caller; any other protocol throws an IllegalArgumentException.
         if ("rmi".equals(parsed.getProtocol())) {
           
           Object home=null;
           try {
             home=Naming.lookup(url + "/mgmt/MEJB");
           }catch(Throwable tr) {}
           
           if (home == null) {
              if (verbose) System.out.println("Zenvizo EJB server " + domain + ":" + name + " is down.");
              return false;
            }
         
         ManagementHome managementHome=(ManagementHome)PortableRemoteObject.narrow(home,ManagementHome.class);
         management=managementHome.create();
         }
         
         
         else if ("acp".equals(parsed.getProtocol())) {
           try{
           management=connectAcp(url + "/mgmt/MEJB");
           }catch (Throwable tr) {}
           
           if (management == null) {
              if (verbose) System.out.println("Zenvizo EJB server " + domain + ":" + name + " is down.");
              return false;
            }       
         }
          else if ("http".equals(parsed.getProtocol()) || "https".equals(parsed.getProtocol())) {
            try{
            String mgmt="acp/servlet/AcpConverter/local#mgmt/MEJB";                
            management=connectAcp(url + "/" + mgmt);
            }catch (Throwable tr) {}
            if (management == null) {
              if (verbose) System.out.println("Zenvizo EJB server " + domain + ":" + name + " is down.");
              return false;
            }       
         }    
         
         else if ("jbrmi".equals(parsed.getProtocol()) || "jbacp".equals(parsed.getProtocol())) {
         
           // The JNDI environment carries the credentials for this lookup; a failure to build the
           // context or to find mgmt/MEJB throws to the caller.
           Hashtable env=new Hashtable();
           env.put(Context.INITIAL_CONTEXT_FACTORY,"zenvizo.client.ClientInitialContextFactory");
           env.put(Context.PROVIDER_URL,url);  
           
           env.put(Context.SECURITY_PRINCIPAL,user);
           env.put(Context.SECURITY_CREDENTIALS,password);     
           InitialContext initialContext=new InitialContext(env);
           ManagementHome managementHome=(ManagementHome)initialContext.lookup("mgmt/MEJB");
           management=managementHome.create();
         }
         else throw new IllegalArgumentException(url);
         
         if ("rmi".equals(parsed.getProtocol()) || "jbrmi".equals(parsed.getProtocol()) ) {
           
            // Queries the exact server: domain zenvizo and name srv1 give
            // zenvizo:j2eeType=J2EEServer,name=srv1.
            ObjectName root=new ObjectName(domain + ":j2eeType=J2EEServer,name=" + name);
            Set names=management.queryNames(root,null);
            Iterator it=names.iterator();
            if (!it.hasNext()) {
        	  
        	      // the expected server is not registered: look for any other server on this registry
        	      root=new ObjectName("*:j2eeType=J2EEServer,*");
                  names=management.queryNames(root,null);
                  it=names.iterator();
                  while (it.hasNext()) {
        	        ObjectName n=(ObjectName)it.next();
        	        String[] attNames={"name","serverVersion","zenvizoBase"};
        	        AttributeList lst=management.getAttributes(n,attNames);
              
        	        // The name attribute holds an ObjectName whose domain and name key give
        	        // srvDomain and srvName. With several other servers, the fields end up holding
        	        // the last one listed.
        	        for (int i=0;lst != null && i < lst.size();i++) {
        		      Attribute attribute=(Attribute)lst.get(i);
        		      String aname=attribute.getName();
        		      Object val=attribute.getValue();
        		      if ("name".equals(aname)) {
        			    srvDomain=((ObjectName)val).getDomain();
        			    srvName=((ObjectName)val).getKeyProperty("name");  
        		      }
        		      else if ("serverVersion".equals(aname)) 
        			    srvVersion=(String)val;			  
                      else if ("zenvizoBase".equals(aname)) 
                        srvDir=(String)val;
        		}  
           }
           
           if (verbose) {
                System.out.println("Zenvizo EJB server " + domain + ":" + name + " is down.");
           }
           // The warning needs names from the wildcard query, so it is skipped when no other
           // server is registered.
           if (verbose && !names.isEmpty()) {
                System.out.println();
                System.out.println("WARNING: another Zenvizo server (" + srvDomain + ":" + srvName + " v. " + srvVersion + ") is running");
                System.out.println("         in directory " + srvDir);
                System.out.println();
           }
                     
           // The bean is removed before the false return, as on the success path.
           management.remove();
           return false;  
         }
            
            // Usually one match; the same attribute copy as above fills the srv fields from the
            // expected server.
            while (it.hasNext()) {
        	  ObjectName n=(ObjectName)it.next();
        	  String[] attNames={"name","serverVersion","zenvizoBase"};
        	  AttributeList lst=management.getAttributes(n,attNames);
              
              for (int i=0;lst != null && i < lst.size();i++) {
        		Attribute attribute=(Attribute)lst.get(i);
        		String aname=attribute.getName();
        		Object val=attribute.getValue();
        		if ("name".equals(aname)) {
        			srvDomain=((ObjectName)val).getDomain();
        			srvName=((ObjectName)val).getKeyProperty("name");  
        		}
        		else if ("serverVersion".equals(aname)) 
        			srvVersion=(String)val;			  
                else if ("zenvizoBase".equals(aname)) 
                        srvDir=(String)val;
        	  }  
            }       
         }
         else if ("acp".equals(parsed.getProtocol()) || "http".equals(parsed.getProtocol()) || "https".equals(parsed.getProtocol())) {
           // acp, http and https give no server list, so only the default domain is read and the
           // name is the one requested; version and directory keep their earlier values.
           srvDomain=management.getDefaultDomain();
           srvName=name;
         }
                
         if (management != null) management.remove();
                  
         // Each part is printed only when it is non-empty, for example "Zenvizo EJB server
         // zenvizo:srv1 version 5 is alive in /opt/base".
         if (verbose) {
        	 System.out.print("Zenvizo EJB server");
        	 if (srvDomain != null && srvDomain.length() > 0) System.out.print(" " + srvDomain + ":" + srvName);
        	 if (srvVersion != null && srvVersion.length() > 0) System.out.print(" version " + srvVersion);
        	 System.out.print(" is alive");
             if (srvDir != null && srvDir.length() > 0) System.out.print(" in " + srvDir);
             System.out.println();
          }
        
        return true;
   }
      
   
   /**
    * Reads flags as a small state machine: a flag either sets a boolean at once or selects the
    * field that the next argument fills. Only the second character is checked, so -user acts as
    * -u. An unknown flag or a bare value throws IllegalArgumentException, which main turns into
    * the usage text, and a value flag given last without its value is ignored.
    */
   void getopts(String[] args) {  
      int next=ARG_OPTION;
     
     for (int i=0;i<args.length;i++) {
       switch (next) {
         case ARG_OPTION : {
           if (args[i].charAt(0) == '-') {
            switch (args[i].charAt(1)) {
              case 'u' : { next=ARG_USR; break; }
              case 'p' : { next=ARG_PWD; break; }
              case 'U' : { next=ARG_URL; break; }
              case 'n' : { next=ARG_NAME; break; }
              case 'd' : { next=ARG_DOMAIN; break; }
              case 'w' : { waitForKey=true; break; }
              case 'l' : { checkLicense=true; break; }
              case 'j' : { next=ARG_TO; break; } // jakarta
              case 'J' : { next=ARG_TO2; break; } // jakarta, new line per attempt
              default : { throw new IllegalArgumentException(args[i]); }  
            }
           }
           else throw new IllegalArgumentException(args[i]);
           
           break;
         }
         
         case ARG_USR : {
           user=args[i];
           next=ARG_OPTION;
           break;
         }
         case ARG_PWD: {
            password=args[i];
            next=ARG_OPTION;
            break;
         }
         case ARG_TO:
         case ARG_TO2:{
           // A non-numeric value throws NumberFormatException, which is an
           // IllegalArgumentException, so main prints the usage text. -J 30 sets the same 30
           // rounds as -j 30 and also prints each attempt mark on its own line.
           jakartaTimeout=Integer. parseInt(args[i]);
           checkJakarta=true;
           if (next == ARG_TO2) checkJakartaWithNewLine=true;
           next=ARG_OPTION;
           break;
         }
         case ARG_URL: {
           url=args[i];
           next=ARG_OPTION;
           break;
         }
         case ARG_NAME: {
           name=args[i];
           next=ARG_OPTION;
           break;
         }
         case ARG_DOMAIN: {
           domain=args[i];
           next=ARG_OPTION;
           break;
         }
      
       }
     }
   }
 
   /**
    * Prints the failover status page of this server. It returns silently when the config file is
    * missing, auto-enable is off, or the server is not listed. A relative config path is resolved
    * against zenvizo.base.
    */
   void checkCluster (boolean verbose) {
     String serverName=System.getProperty("zenvizo.name");
     try {
         File fp=new File(zenvizoServer.getFailOverConfig());
         if (!fp.isAbsolute()) {
           StringBuffer sb=new StringBuffer(System.getProperty("zenvizo.base"));
           sb.append(File.separator).append(zenvizoServer.getFailOverConfig());
           fp=new File(sb.toString());
         }
         
         if (!fp.exists()) return;
         if (verbose) System.out.println("Checking Zenvizo cluster...");
         byte[] xml=FileContent.getContent(fp);
         FailOverConfig config=(FailOverConfig)new XMLJava().convert(xml,new FailOverConfig());
         if (!config.getAutoEnable()) return;
         FailoverServer server=null;
         // The failover entry is matched by exact name, using zenvizo.name first and the name in
         // server.xml otherwise.
         if (serverName == null) serverName=zenvizoServer.getName();
         for (int i=0;i<config.getServer().length;i++) {
           if (serverName.equals(config.getServer()[i].getName())) {
             server=config.getServer()[i];
             break;
           }
         }
         
         if (server == null) return;
         URL url=new URL("http://localhost:" + server.getPort() + "/status");
         // Authenticator.setDefault applies to the whole JVM, so the credentials found by isAlive
         // answer any later HTTP authentication challenge in this process.
         Authenticator.setDefault(new HttpAuthenticator(user,password));
         URLConnection conn=url.openConnection();
         InputStream is=conn.getInputStream();
         BufferedReader br=new BufferedReader(new InputStreamReader(is));
         String line;
         System.out.println("Zenvizo cluster " + serverName + " status:");
         // Each line is printed with a tab and kept, joined by the platform separator, for
         // getClusterInfo.
         StringBuffer sb=new StringBuffer();
         while ((line=br.readLine()) != null) {
           System.out.println("\t" + line);
           sb.append(line).append(nl);
         }
         clusterInfo=sb.toString();
         is.close();
     }catch (ConnectException e) {
       System.out.println("Zenvizo cluster " + serverName + " is down.");
     }
     catch (Exception e) { e.printStackTrace(); }                      
   }
   
   public void setUser(String s) { user=s; }
   public String getUser() { return user; }
   public void setPassword(String s) { password=s; }
   public String getPassword() { return password; }
   public void setUrl(String s) { url=s; }
   public String getUrl() { return url; }
   public void setName(String s) { name=s; }
   public String getName() { return name; }
   public void setDomain(String s) { domain=s; }
   public String getDomain() { return domain; }
   
   public void setHost(String s) { 
	   if (s != null && s.length() > 0) {
		   host=s;
		   if (prt == 0) prt=1099;
		   url="rmi://" + host + ":" + prt;
	   }	   
   }
   /**
    * Also rewrites url, using localhost until a host is set.
    */
   public void setPort(int p) {
	   prt=p;
	   if (host == null || host.length()==0) host="localhost";
	   url="rmi://" + host + ":" + prt;
   }
   
   /**
    * A server given here stops setZenvizo from reading server.xml.
    */
   public void setZenvizoServer(ZenvizoServer jb) { zenvizoServer=jb; }
   
   public String getServerDomain() { return srvDomain; }
   public String getServerName() { return srvName; }
   public String getRepository() { return srvDir; }
   public String getVersion() { return srvVersion; }
   public String getClusterInfo() { return clusterInfo; }
   
   
   /**
    * Loads the management home stub by class name, builds it through its String constructor with
    * the EJB url and calls its create method by reflection. Any reflection or remote failure is
    * thrown, and isAlive catches it for acp, http and https.
    */
   Management connectAcp (String url) throws Exception {
     TxContext ctx=new TxContext();
     ctx.setUser(user);
     ctx.setPassword(password);
               
     Class homeClass=Class.forName("zenvizo.server.system.management.ZenvizoManagementHomeAcpStub");
     Class[] ct={String.class};
     Constructor constructor=homeClass.getDeclaredConstructor(ct);
     Object[] param={url};
     Object home=constructor.newInstance(param);
     
     if (home == null) return null;
    
     Method mt=homeClass.getDeclaredMethod("create",(Class[])null);
     return (Management)mt.invoke(home,(Object[])null);
   }
   
   /**
    * Runs one verbose check and ignores its boolean result. NotBoundException and RemoteException
    * from the remote calls become one-line messages, and other failures a stack trace.
    */
   public static void main(String[] args) throws Exception {
    
     try {
       Ping ping=new Ping();
       ping.getopts(args);     
       ping.isAlive(true);
     }
    
    catch (IllegalArgumentException e) {
    	System.err.println(e.toString());
	    System.err.println("usage: Ping [-U url][-u user][-p password][-n name][-d domain][-l (license)][-j sec (jakarta)]");
	    System.err.println("Supported protocols for url are : rmi,acp,http,https");
    }
    catch (NotBoundException e) {
      System.out.println("Zenvizo server is not bound in this registry.");
    }
    catch (RemoteException e) {
    	System.out.println(e.getMessage());
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    
   
   }
 
   
   @Override
   public String toString() {
     return user + "@" + url + "/" + name;
   }
}
