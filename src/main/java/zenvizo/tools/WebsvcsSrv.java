package zenvizo.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import zenvizo.connector.DelegateCon;
import zenvizo.connector.cci.XmlElement;
import zenvizo.connector.cci.XmlMappedRecord;
import zenvizo.connector.cci.XmlNode;
import zenvizo.convert.XMLExtractor;
import zenvizo.convert.XMLFormatter;
import zenvizo.server.deploy.Bean;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.EjbJar;
import zenvizo.server.deploy.Handler;
import zenvizo.server.deploy.Jar;
import zenvizo.server.deploy.PortComponent;
import zenvizo.server.deploy.Session;
import zenvizo.server.deploy.WebserviceDescription;
import zenvizo.server.deploy.Webservices;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.ZenvizoEa;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.server.deploy.runtime.RtEjbJar;
import zenvizo.server.deploy.runtime.RtServiceRef;
import zenvizo.server.deploy.runtime.ServiceResource;
import zenvizo.util.ClientJar;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.URLParser;

import org.apache.axis.client.AdminClient;

public class WebsvcsSrv {
  static final String[] primitiveJava={"Z","B","S","I","J","C","F","D"}; 
  static final String[] primitive={"boolean","byte","short","int","long","char","float","double"}; 
  
  String axis, axisUrl, axisAdminUrl, jndiUrl;
  
  ArrayList createdJars;
  String adminUser="admin", adminPassword="admin";

  ClassLoader initialClassLoader;
  
  public final static String PROXY_SUFFIX="WebService";
  static final int pause=6000; // milliseconds to give Axis to stabilize...

  boolean debug=false;
  
  String[] processMethod={"deploy", "undeploy", "hasTimers", "isStartable", "setSuspend", "replay", "changeState"};
/**
 * Turns on debug (sysout) messages
 */
public void setDebug(boolean val) {
  debug=val;
}
/**
 * Sets the Axis path
 */
public void setAxis(String ax) {
if (debug) System.err.println("WebsvcsSrv.setAxis("+ax+")");
  // A relative path goes under zenvizo.home, with "3rd/" inserted unless the path already starts
  // with "3rd". "axis" and null both give "<zenvizo.home>/3rd/axis/webapps/axis".
  StringBuffer sb=new StringBuffer();
  if (ax!=null) {
    File af=new File(ax);
    if (!af.isAbsolute()) {
      sb.append(System.getProperty("zenvizo.home"));    
      sb.append('/');
      if (!ax.startsWith("3rd"))
        sb.append("3rd/");
        
    }
    sb.append(ax);
  } else
    sb.append(System.getProperty("zenvizo.home")).append("/3rd/axis");
  sb.append("/webapps/axis");
  axis=sb.toString().replace('/',File.separatorChar);
}
/**
 * Returns the Axis path
 */
public String getAxis() {
  if (axis!=null) {
if (debug) System.err.println("WebsvcsSrv.getAxis() 1 ="+axis);
    return axis;
  }
  // When no path was set, the default is <zenvizo.base>/axis, cached for later calls.
  StringBuffer sb=new StringBuffer(System.getProperty("zenvizo.base"));
  sb.append("/axis");
  axis=sb.toString().replace('/',File.separatorChar);
if (debug) System.err.println("WebsvcsSrv.getAxis() 2 ="+axis);
  return axis;
}
/**
 * Sets the URL to the Axis admin service (used to deploy and undeploy webservices)
 */
public void setAxisAdminUrl(String ax) {
  axisAdminUrl=ax;
}
/**
 * Returns the URL to the Axis admin service (used to deploy and undeploy webservices)
 */
public String getAxisAdminUrl() {
  return axisAdminUrl;
}
/**
 * Sets the URL to the web services world
 */
public void setAxisUrl(String ax) {
if (debug) System.err.println("WebsvcsSrv.setAxisUrl("+ax+")");
  axisUrl=ax;
}
/**
 * Returns the URL to the web services world
 */
public String getAxisUrl() {
  if (axisUrl==null)
    axisUrl="http://localhost:8080/axis/services/";
  return axisUrl;
}
/**
 * Sets URL to the jndi provider used by the generated proxies
 */
public void setJndiUrl(String ax) {
  jndiUrl=ax;
}
/**
 * Returns URL to the jndi provider used by the generated proxies
 */
public String getJndiUrl() {
  return jndiUrl;
}
/**
 * Sets the user (Jakarta Tomcat manager login) and password 
 * used to reload Axis (need to redeploy zenvizo-xxx.jar)
 */
public void setServerAdmin(String usr, String pass) {
  adminUser=usr;
  adminPassword=pass;
}
/**
 * Deploys the Ejb jar files into Axis
 * Note: the string path is a path/URL to the enterprise application (defined by zenvizo-ea.xml)
 */
public void deploy(String path) throws Exception {
  Object o = DeployDescriptor.load(null,path,"zenvizo-ea.xml");
  EnterpriseApplication[] ea=null;
  ZenvizoEa jbea=null;
  if (o instanceof EnterpriseApplication) {
    ea=new EnterpriseApplication[1];
    ea[0]=(EnterpriseApplication) o;
    jbea=new ZenvizoEa();
    jbea.setEnterpriseApplication(ea);
  } else if (o instanceof ZenvizoEa) {
    jbea=(ZenvizoEa) o;
    ea=((ZenvizoEa) o).getEnterpriseApplication();
  }
  deploy(jbea);
}
/** deploy the webservices described in the zenvizo-ea param (as a single enterpriseApplication) */ 
public void deploy(ZenvizoEa jbea) throws Exception {
  // A new createdJars list per run lets each client jar be rebuilt and Axis reloaded once more.
  // The descriptor is saved under the first application's path only when some bean was deployed.
  EnterpriseApplication[] ea=jbea.getEnterpriseApplication();

  createdJars=new ArrayList(); // track all zenvizo-ejb jars to prevent more than one update at once
  
  boolean deployed=false;
  for (int i=0;ea!=null && i<ea.length;i++) {
    if (deploy(ea[i]))
      deployed=true;
  }
  if (deployed) {
    DeployDescriptor.saveInMetaInf(ea[0].getPath(),"zenvizo-ea.xml",jbea);
  }
}
/** deploy the webservices described in the ea param */ 
public boolean deploy(EnterpriseApplication ea) throws Exception {
  // ejb-jar.xml and webservices.xml are loaded once per jar and shared by all its beans; a bean's
  // deploy saves them when it changed them. The continue inside try still runs the finally that restores the class
  // loader.
  RtEjbJar[] rtJar=ea.getRtEjbJar();
  if (rtJar==null)
    return false;
  boolean deployed=false;
  for (int i=0;i<rtJar.length;i++) {
    String path=rtJar[i].getName();
if (debug) System.err.println("WebsvcsSrv.deploy: JAR "+path);
    if (rtJar[i] instanceof RtEjbJar) {
      if (!needsDeployment(rtJar[i])) {
if (debug) System.err.println("NO DEPLOYMENT NEEDED "+path);
      } else {
        
        updateClassLoader(rtJar[i]);
        try {

          RtEjb[] rtEjb=rtJar[i].getRtEjb();
          if (rtEjb==null)
            continue;
          Webservices web=null;
          EjbJar ejbJar=null;
          for (int j=0;j<rtEjb.length;j++) {
if (debug) System.err.println("WebsvcsSrv.deploy: RTEJB "+rtEjb[j].getJndiName()+" "+rtEjb[j].getServiceLocation());
            if (rtEjb[j].getServiceLocation()!=null) {
              String url=rtEjb[j].getServiceLocation();
              // keep only the last part of the service location and deploy it under the current axis url
              try {
                URLParser parsed=new URLParser(url);
                url=parsed.getFile();
                int slash=url.lastIndexOf("/");
                url=url.substring(slash+1);
              } catch (Exception x) {}
              url=getAxisUrl()+url;
              if (ejbJar==null) {
                ejbJar=(EjbJar)rtJar[i].getJar();
                if (ejbJar==null)
                  ejbJar=(EjbJar)DeployDescriptor.load(null,path,"ejb-jar.xml");
                try {
                  web=(Webservices) DeployDescriptor.load(null,path,"webservices.xml");
                } catch (Exception x) {}
                if (web==null)
                  web=new Webservices();
              }
              deploy(url, rtEjb[j], rtJar[i].getName(), ejbJar, web);
              deployed=true;
            }
          }

          undeployMissing(rtJar[i]); // undeploy webservices that no longer have serviceLocation
          
        } finally {
          if (initialClassLoader!=null)
            Thread.currentThread().setContextClassLoader(initialClassLoader);
        }
      }
    }
  }
  return deployed;
}
/** deploy the webservice described by the proxies,
     after updating @endpoint @handler... */ 
public boolean deploy(String url, RtEjb rtEjb, String path, EjbJar ejbJar, Webservices web) throws Exception {
  // Returns true only when a new port component and webservice description were added; then
  // webservices.xml and ejb-jar.xml are saved here, before the time is recorded. Beans that are not Session beans are
  // skipped.
  boolean ret=false;

  ArrayList compilation=new ArrayList();
  
  Bean ejb=ejbJar.getEjb(rtEjb.getEjbName());
  if (!(ejb instanceof Session)) return false;
  Session session=(Session) ejb;

  String intf=session.getServiceEndpoint();
  PortComponent pc=null;
  WebserviceDescription wd=null;
  
  if (intf!=null) {
    WebserviceDescription[] allwd = web.getWebserviceDescription();
    if (allwd!=null) {
    
      for (int i=0;i<allwd.length;i++) {
        PortComponent[] allpc = allwd[i].getPortComponent();
        if (allpc!=null) {
          for (int j=0;j<allpc.length;j++) {
            if (intf.equals(allpc[j].getServiceEndpointInterface())) {
              pc=allpc[j];
              wd=allwd[i];
              break;
            }
          }
        }
        if (pc!=null)
          break;
      }
    }
  }
    
  if (pc==null) {
    // With no service endpoint, the remote interface is used, or the local one if there is no
    // remote. It is also stored on the session so the proxy and descriptors use it.
    if (intf==null) {
      if (session.getRemote()!=null)
        intf=session.getRemote();
      else
        intf=session.getLocal();
      session.setServiceEndpoint(intf);
    }
    pc=new PortComponent();
    pc.setServiceEndpointInterface(intf);

    // The port component and description are named after the simple interface name, for example
    // "Shop" for "a.b.Shop".
    String pcname=intf;
    int point=intf.lastIndexOf(".");
    if (point>0)
      pcname=intf.substring(point+1);
    pc.setPortComponentName(pcname);

    pc.setServiceImplBean(session.getEjbClass());  
    
    wd=new WebserviceDescription();
    wd.setWebserviceDescriptionName(pcname);
    PortComponent[] allpc={pc};
    wd.setPortComponent(allpc);
    
    web.addWebserviceDescription(wd);
    
    ret=true;
  }
  Handler[] handlers=pc.getHandler();
  if (handlers!=null) {
    for (int i=0;i<handlers.length;i++)
      compilation.add(generateHandlerProxy(session,path,handlers[i],rtEjb.getJndiName()));
  }
  String ejbProxy=generateEjbProxy(session.getServiceEndpoint(),session.getHome(),path,rtEjb.getJndiName());
  compilation.add(ejbProxy);

  compile(compilation);

  // Proxies must be compiled before generateWsdd, because Java2WSDL works from the compiled proxy
  // class.
  String wsdd=generateWsdd(session,rtEjb,intf,path,url,pc);
  int sep=wsdd.replace(File.separatorChar,'/').lastIndexOf("/");
  int point=wsdd.lastIndexOf(".");
  String wsdlBase=wsdd.substring(sep+1,point);
  wd.setWsdlFile(wsdlBase+".wsdl");
  
  try {
    axisDeploy(wsdd,ejbJar, url);
  } catch (Exception x) {
    x.printStackTrace();
    throw x;
  }
  
  if (ret) { // saved before the deployment time is recorded, else the next run finds the jar newer
    DeployDescriptor.saveInMetaInf(path,"webservices.xml",web);
    DeployDescriptor.saveInMetaInf(path,"ejb-jar.xml",ejbJar);
  }
  // This yields the undeploy wsdd path relative to zenvizoBase, with "un-" put before the file
  // name. It relies on wsdd starting with zenvizoBase plus one separator.
  String un=wsdd.substring(DeployDescriptor.zenvizoBase.length()+1,sep+1)+"un-"+wsdd.substring(sep+1);
  StringBuffer sb=new StringBuffer(DeployDescriptor.zenvizoBase);
  sb.append("/conf/websvcs.undeploy");
  File undep=new File(sb.toString().replace('/',File.separatorChar));
  BufferedReader inp=null;
  ArrayList lines=new ArrayList();
  boolean hasIt=false;
  try {
    // A missing registry file is treated as empty. An existing line for the same wsdd gets a new
    // time, bean and location; otherwise a new line is appended. The whole file is then rewritten.
    inp=new BufferedReader(new FileReader(undep));
    String line=null;
    while ((line=inp.readLine())!=null) {
      if (!hasIt) {
        StringTokenizer st = new StringTokenizer(line);
        String ft=st.nextToken();
        if (ft.equals(un)) {
          line=ft+"\t"+Long.toString(System.currentTimeMillis())+"\t"+rtEjb.getEjbName()+"\t"+rtEjb.getServiceLocation();
          hasIt=true;
        }
      }
      lines.add(line);
    }
  } catch (FileNotFoundException x) {
  } finally {
    if (inp!=null)
      inp.close();
  }
  if (!hasIt)
    lines.add(un+"\t"+Long.toString(System.currentTimeMillis())+"\t"+rtEjb.getEjbName()+"\t"+rtEjb.getServiceLocation());
  BufferedWriter out=null;
  try {
    out=new BufferedWriter(new FileWriter(undep));
    for (Iterator it=lines.iterator();it.hasNext();) {
      out.write((String)it.next());
      out.newLine();
    }
  } finally {
    if (out!=null)
      out.close();
  }
  
  return ret;
}
/**
 * Runs Java2WSDL on the generated proxy class, then WSDL2Java into java.io.tmpdir/<port component
 * name>, emptied first so that no earlier run's files are copied. The generated deploy.wsdd and
 * undeploy.wsdd are copied into META-INF/wsdl as <name>.wsdd and un-<name>.wsdd, and the path of
 * the first is returned.
 */
String generateWsdd(Session ejb, RtEjb rtEjb, String intf, String path, String url, PortComponent pc) throws Exception {
  String name=pc.getPortComponentName();
  StringBuffer sb=new StringBuffer(getAbsolutePath(path));
  sb.append("META-INF/wsdl");
  String sw=sb.toString().replace('/',File.separatorChar);
  File wsdl=new File(sw);
  wsdl.mkdir();
  sb=new StringBuffer(sw);
  String wsdlDir=sb.toString();
  
  sb.append(File.separatorChar).append(name).append(".wsdl");
  sw=sb.toString();
  int dot=intf.lastIndexOf(".");
  // intf must be package-qualified. For "a.b.Shop" the namespace is "urn:a.b".
  String urn="urn:"+intf.substring(0,dot);
  String[] args={"-o",sw,"-n",urn,"-l",url,intf+"WebService"};
if (debug) System.err.println("WebsvcsSrv.generateWsdd: Java2WSDL -o "+sw+" -n urn:"+path+" -l "+url+" "+intf+"WebService");
  AxisJava2WSDL j2w=new AxisJava2WSDL();

  j2w.run(args);
 
  String tmp = System.getProperty("java.io.tmpdir");
  sb = new StringBuffer(System.getProperty("java.io.tmpdir"));
  if (!tmp.endsWith(File.separator))
    sb.append(File.separatorChar);
  sb.append(name);
  
  FileUtility.RemoveDirectory(new File(sb.toString()));
  String[] args2={"-o",sb.toString(),"-s",sw};
if (debug) System.err.println("WebsvcsSrv.generateWsdd -o "+sb.toString()+" -s "+sw);
  AxisWSDL2Java a2j=new AxisWSDL2Java();
  a2j.run(args2);

  ArrayList dir=FileUtility.listFiles(sb.toString());
  int sz=dir.size();
  String deploy=null,undeploy=null;
  for (int i=0;i<sz;i++) {
    String fn=(String)dir.get(i);
    // "undeploy.wsdd" also ends with "deploy.wsdd", so the inner test decides which copy a file
    // becomes.
    if (fn.endsWith("deploy.wsdd")) {
      if (fn.endsWith("undeploy.wsdd")) {
        undeploy=wsdlDir+File.separator+"un-"+name+".wsdd";
        FileUtility.CopyFile(fn,undeploy);
      } else {
        deploy=wsdlDir+File.separator+name+".wsdd";
        FileUtility.CopyFile(fn,deploy);
      }
if (debug) System.err.println("WebsvcsSrv.generateWsdd: fn="+fn);
    }
  }

  // modify deploy service :
  byte[] dpl=FileContent.getContent(deploy);
  XMLExtractor extr=new XMLExtractor();
  XmlMappedRecord rec=DelegateCon.createXMLMappedRecord();
  extr.extract(dpl,rec,null);
  XmlElement[] e=(XmlElement[]) rec.get("service");
  XmlMappedRecord xsrv=(XmlMappedRecord) e[0];
  e=(XmlElement[]) xsrv.get("parameter");
  ArrayList lst=new ArrayList();
  for (int i=0;i<e.length;i++) {
    // The className parameter is pointed at the generated proxy so Axis calls the proxy instead of
    // the bean class.
    if ("className".equals(e[i].getAttribute("name")))
      e[i].setAttribute("value",ejb.getServiceEndpoint()+WebsvcsSrv.PROXY_SUFFIX);
    lst.add(e[i]);
  }
  xsrv.put("parameter",(XmlElement[]) lst.toArray(new XmlElement[0]));

  Handler[] hand = pc.getHandler();
  // Without handlers, only the request flow exists, holding MessageContextHandler. With handlers,
  // both flows wrap each handler in a JAXRPCHandler, and MessageContextHandler is added last in
  // the request flow only.
  if (hand==null) {
    XmlMappedRecord reqFlow=rec.newXmlMapped();
    reqFlow.setRecordName("requestFlow");
    xsrv.put("requestFlow",reqFlow);
    XmlNode mhn=reqFlow.add("handler",null);
    mhn.setAttribute("type","java:zenvizo.server.MessageContextHandler");
  } else {
    // need also to add all handlers (messageContext reset & update,
    // and all handlers
    String[] where={"requestFlow","responseFlow"};
    for (int j=0;j<where.length;j++) {
      XmlMappedRecord flow=rec.newXmlMapped();
      flow.setRecordName(where[j]);
      xsrv.put(where[j],flow);
      for (int i=0;i<hand.length;i++) {
        String sc = ejb.getServiceEndpoint();
        int sep=sc.lastIndexOf(".");
        String handlerClass = sc.substring(0, sep);
        sc = hand[i].getHandlerClass();
        sep=sc.lastIndexOf(".");
        // The handler class is the endpoint's package plus the handler's simple name plus
        // "WebService". Endpoint "a.b.Shop" and handler "x.y.Attachments" give
        // "a.b.AttachmentsWebService"; sc.substring(sep) keeps the dot.
        handlerClass+=sc.substring(sep)+"WebService"; // ex:AttachmentsWebService
        XmlMappedRecord han=rec.newXmlMapped();
        han.setRecordName("handler");
        XmlNode hn=flow.add("handler",han);
        hn.setAttribute("type","java:org.apache.axis.handlers.JAXRPCHandler");
        XmlNode pn=han.add("parameter",null);
        pn.setAttribute("name","className");
        pn.setAttribute("value",handlerClass);
        pn=han.add("parameter",null);
        pn.setAttribute("name","scope");
        pn.setAttribute("value","request");
      }
      if (j==0) {// add messageContext ctx at end of first node - requestFlow
        XmlNode mhn=flow.add("handler",null);
        mhn.setAttribute("type","java:zenvizo.server.MessageContextHandler");
      }
    }  
  }
  XMLFormatter format=new XMLFormatter();
  Properties prop=new Properties();
  prop.put("allow-java-encodings","true");
  String newDpl=(String)format.format(rec,prop,null);
  FileUtility.WriteFile(deploy,newDpl);
   
  return deploy;
}
void axisDeploy(String wsdd, EjbJar ejbJar, String url) throws Exception {

  wsdd=wsdd.replace(File.separatorChar,'/');

  // The jar name comes from the last two directories before META-INF. For
  // ".../apps/shop/orders/META-INF/wsdl/X.wsdd" it is "shop-orders", giving
  // "zenvizo-shop-orders.jar".
  int meta=wsdd.indexOf("META-INF");
  String path=wsdd.substring(0,meta-1);
  int sep=path.lastIndexOf("/");
  sep=path.lastIndexOf("/",sep-1);
  String jar=path.substring(sep+1);
  jar=jar.replace('/','-');
  if (createdJars==null)
    createdJars=new ArrayList();

  // createdJars limits building the client jar and reloading Axis to once per service within one
  // deploy(ZenvizoEa) run: the jar is built again for each service, so that it holds the proxy
  // classes compiled for the services of its bean jar deployed before.
  if (!createdJars.contains(wsdd)) {

if (debug) System.err.println("WebsvcsSrv.axisDeploy: PATH:"+path+" jar:"+jar);

    StringBuffer sb=new StringBuffer(getAxis());
    sb.append(File.separatorChar).append("WEB-INF");
    sb.append(File.separatorChar).append("lib");
if (debug) System.err.println("WebsvcsSrv.axisDeploy: CreateClientJar "+jar+" : "+sb.toString());
    try {
      ClientJar.createClientJar(ejbJar,"zenvizo-"+jar+".jar",sb.toString(), true, debug);
    } catch (Exception x) {
      x.printStackTrace();
      throw x;
    }
    
    createdJars.add(wsdd);
    
    // reload Axis through the Tomcat manager once a new jar has been added
    JakartaManager jm=new JakartaManager();
    jm.setUser(adminUser);
    jm.setPassword(adminPassword);
    URLParser parsed=new URLParser(getAxisUrl());
    String axFile=parsed.getFile();
    StringTokenizer st=new StringTokenizer(axFile,"/");
    String axCtx=st.nextToken();
    parsed.setFile("manager/");
    jm.setUrl(parsed.toString());
    jm.setCommand("reload");
    jm.setPath("/"+axCtx);
if (debug) System.err.println("WebsvcsSrv.axisDeploy: JakartaManager <"+parsed+axCtx+">");
    String answer = jm.process();
if (debug) System.err.println("WebsvcsSrv.axisDeploy: JakartaManager: returns <"+answer+">");
  }
  
// The pause below runs on every call, including when no reload was done.
if (debug) {
System.err.println("WebsvcsSrv.axisDeploy: axisAdminUrl="+axisAdminUrl+" - "+wsdd.replace('/',File.separatorChar));
}

// give Axis time to redeploy...
  Thread.currentThread().sleep(pause);
  
  try {
    String[] args={"-l", axisAdminUrl, wsdd.replace('/',File.separatorChar)};
    AdminClient adminClient = new AdminClient();
    String res=adminClient.process(args);
if (debug) System.err.println("WebsvcsSrv.axisDeploy: res="+res);
  } catch (Exception ee) {
    System.err.println("WebsvcsSrv.axisDeploy: Exception caugth from AdminClient.process(\"-l\",\""+
      axisAdminUrl+"\",\""+wsdd.replace('/',File.separatorChar)+"\") :");
    ee.printStackTrace();
    throw ee;
  }
}
/**
 * returns true if needs deployment
 */
boolean needsDeployment(RtEjbJar rtJar) {
  // The websvcs.undeploy lines read here have the form
  // "undeployWsdd<TAB>deployTime<TAB>ejbName<TAB>serviceLocation", as written by deploy(String,
  // RtEjb, ...). A jar with no bean carrying a service location is never deployed.
  String path=rtJar.getName();
  // first pass - find if needs deployment
  RtEjb[] rtEjb=rtJar.getRtEjb();
  boolean needs=false;
  for (int i=0;rtEjb!=null && i<rtEjb.length;i++) {
    if (rtEjb[i].getServiceLocation()!=null) {
      needs=true;
      break;
    }
  }
  // non deployable bean
  if (!needs) {
if (debug) System.err.println("WebsvcsSrv.needsDeployment("+path+") : no serevice locator, returns false");
    return false;
  }
  // 2nd pass - find if needs redeployment
  StringBuffer sb=new StringBuffer(path);
  sb.append('/');
  String jarDir=sb.toString().replace('/',File.separatorChar);
  sb=new StringBuffer(DeployDescriptor.zenvizoBase);
  sb.append("/conf/websvcs.undeploy");
  File undep=new File(sb.toString().replace('/',File.separatorChar));
  BufferedReader inp=null;
  long depTime=0;
  try {
    inp=new BufferedReader(new FileReader(undep));
    String line=null;
    while ((line=inp.readLine())!=null) {
      StringTokenizer st = new StringTokenizer(line);
      String ft=st.nextToken();
      // jarDir ends with a separator, so "apps/a/" does not match entries under "apps/ab/". The
      // newest of the jar's lines (one a service) is used.
      if (ft.replace('/',File.separatorChar).startsWith(jarDir)) { // jar found => check deployed date
        depTime=Math.max(depTime,Long.parseLong(st.nextToken())); // ts
      }
    }
  } catch (Exception x) {
    
  } finally {
    try {
      if (inp!=null)
        inp.close();
    } catch (Exception cx) {}
  }

  if (depTime==0) {
if (debug) System.err.println("WebsvcsSrv.needsDeployment("+path+") : DEPLOYED:"+depTime+" returns true");
    return true;
  }
  // Redeploys only when the jar directory was modified after the recorded deployment time.
  boolean b=depTime<DeployDescriptor.lastModified(jarDir);
if (debug) System.err.println("WebsvcsSrv.needsDeployment("+path+") : DEPLOYED:"+depTime+
  " MODIFIED:"+DeployDescriptor.lastModified(jarDir)+" (jarDir="+jarDir+") returns "+b);
  return b;
}
/**
 * undeploy the EJBs that are no longer accessible
 */
 public void undeployMissing(EnterpriseApplication ea) {
  RtEjbJar[] rtJar=ea.getRtEjbJar();
  if (rtJar==null)
    return;
  for (int i=0;i<rtJar.length;i++) {
    undeployMissing(rtJar[i]);
  }
}
/**
 * Undeploys registry entries of this jar whose bean is gone or no longer has a service location,
 * and drops their lines. Any error stops the scan, and the registry file is left unchanged.
 */
public void undeployMissing(RtEjbJar rtJar) {
  StringBuffer sb=new StringBuffer(rtJar.getName());
  sb.append('/');
  String jarDir=sb.toString().replace('/',File.separatorChar);
  sb=new StringBuffer(DeployDescriptor.zenvizoBase);
  sb.append("/conf/websvcs.undeploy");
  File undep=new File(sb.toString().replace('/',File.separatorChar));
  if (!undep.exists())
    return;
  BufferedReader inp=null;
  StringBuffer kept=new StringBuffer();
  try {
    inp=new BufferedReader(new FileReader(undep));
    String line=null;
    while ((line=inp.readLine())!=null) {
      StringTokenizer st = new StringTokenizer(line);
      String ft=st.nextToken();
      if (ft.replace('/',File.separatorChar).startsWith(jarDir)) { // jar found
        String ts=st.nextToken();
        String ejb=st.nextToken();
        RtEjb rtEjb=(RtEjb)rtJar.getRtServerObject(ejb);
        boolean doUndep = false;
        if (rtEjb==null)
          doUndep=true;
        else if (rtEjb.getServiceLocation()==null)
          doUndep=true;
        if (doUndep) { // undeploy if missing or null servLoc :
          undeploy(DeployDescriptor.zenvizoBase+File.separatorChar+ft);
          continue;
        }
      }
      kept.append(line).append(System.getProperty("line.separator"));
    }
    FileUtility.WriteFile(undep,kept.toString());
  } catch (Exception x) {
if (debug) x.printStackTrace();
  } finally {
    try {
      if (inp!=null)
        inp.close();
    } catch (Exception cx) {}
  }
}
/**
 * undeploy ALL EJBs
 */
public void undeployAll(EnterpriseApplication ea) {
if (debug) System.err.println("WebsvcsSrv.undeployAll("+ea+")");
  RtEjbJar[] rtJar=ea.getRtEjbJar();
  if (rtJar==null) {
if (debug) System.err.println("WebsvcsSrv.undeployAll: rtJar is null");
    return;
  }
  for (int i=0;i<rtJar.length;i++) {
    undeployAll(rtJar[i]);
  }
}
public void undeployAll(RtEjbJar rtJar) {
  StringBuffer sb=new StringBuffer(rtJar.getName());
  sb.append('/');
  String jarDir=sb.toString().replace('/',File.separatorChar);
if (debug) System.err.println("WebsvcsSrv.undeployAll: jarDir="+jarDir);
  sb=new StringBuffer(DeployDescriptor.zenvizoBase);
  sb.append("/conf/websvcs.undeploy");
  File undep=new File(sb.toString().replace('/',File.separatorChar));
  BufferedReader inp=null;
  StringBuffer kept=new StringBuffer();
  try {
    inp=new BufferedReader(new FileReader(undep));
    String line=null;
    while ((line=inp.readLine())!=null) {
      StringTokenizer st = new StringTokenizer(line);
      String ft=st.nextToken();
if (debug) System.err.println("WebsvcsSrv.undeployAll: ft="+ft+" -> "+ft.replace('/',File.separatorChar).startsWith(jarDir));
      // Registry paths are relative, so zenvizoBase is prefixed before undeploying.
      if (ft.replace('/',File.separatorChar).startsWith(jarDir)) // jar found
        undeploy(DeployDescriptor.zenvizoBase+File.separatorChar+ft);
      else
        kept.append(line).append(System.getProperty("line.separator"));
    }
    // The jar's lines go once all its services are undeployed, so that needsDeployment deploys
    // it again.
    FileUtility.WriteFile(undep,kept.toString());
  } catch (Exception x) {
    x.printStackTrace();
  } finally {
    try {
      if (inp!=null)
        inp.close();
    } catch (Exception cx) {}
  }
}
/**
 * returns absolute path (adds Zenvizo base if necessary and normalizes)
 */
String getAbsolutePath(String path) throws Exception {  // add zenvizoBase if needed
  // Strips a file: URL to its path and prefixes zenvizoBase when the path is relative. The result
  // always ends in '/' and uses '/' separators: "apps/shop" becomes "<zenvizoBase>/apps/shop/".
  if (path.startsWith("file:")) {
    URLParser up=new URLParser(path);
    path=up.getFile();
  }
  File fjar=new File(path);
  StringBuffer sb=new StringBuffer();
  if (!fjar.isAbsolute())
    sb.append(DeployDescriptor.zenvizoBase).append('/');
  sb.append(path);
  if (!path.endsWith("/") && !path.endsWith(File.separator))
    sb.append('/');
  return sb.toString().replace(File.separatorChar,'/');
}
/* change classloader to the one where is defined the main jar
*/
  void updateClassLoader(RtEjbJar rtJar) throws Exception {
  
    // The first call records the original context loader, and deploy restores it in its finally. A
    // jar's own loader is preferred; otherwise one is built over the jar directory plus its
    // service reference resources.
    if (initialClassLoader==null) // keep the initial classLoader
      initialClassLoader=Thread.currentThread().getContextClassLoader();
      
    ClassLoader classLoader=null;
    Jar jar=rtJar.getJar();
    if (jar!=null && jar.getClassLoader()!=null)
      classLoader=jar.getClassLoader();
    else {
    
      ArrayList cp=new ArrayList();
      
      String ap = getAbsolutePath(rtJar.getName());
      cp.add(new URL("file",null,ap));

      RtServiceRef[] rr = rtJar.getRtServiceRef();
      if (rr!=null) {
        String zenvizoBase=DeployDescriptor.zenvizoBase;
        StringBuffer sb=new StringBuffer(zenvizoBase);
        sb.append('/').append("conf/resources.xml");
        File rf=new File(sb.toString().replace('/',File.separatorChar));
        Resources res=(Resources)FileUtility.ReadFromXml(rf,null);
        for (int i=0;i<rr.length;i++) {
          String jndi=rr[i].getJndiName();
          ServiceResource srvRes=res.getServiceResource(jndi);
          if (srvRes!=null && srvRes.getName()!=null) {
            StringBuffer wsb=new StringBuffer(zenvizoBase);
            wsb.append('/').append("websvcs-res/");
            wsb.append(srvRes.getName());
            File wf=new File(wsb.toString().replace('/',File.separatorChar));
            // An existing directory gets a trailing '/', which URLClassLoader treats as a
            // directory. Otherwise ".jar" is appended, whether or not that file exists.
            if (wf.exists()) {
              if (wf.isDirectory())
                wsb.append('/');
            } else
              wsb.append(".jar");
            cp.add(new URL("file",null,wsb.toString().replace(File.separatorChar,'/')));
          }
        }
      }
      
      ClassLoader cl=getClass().getClassLoader();
      URL[] urls=(URL[])cp.toArray(new URL[0]);
      classLoader=new URLClassLoader(urls,cl);  
    }
    Thread.currentThread().setContextClassLoader(classLoader);
  }
/**
 * undeploys the webservice of the given application and port type
 */
public void undeploy(String name, String portType) throws Exception {
  StringBuffer sb=new StringBuffer(DeployDescriptor.zenvizoBase);
  sb.append('/').append("apps/");
  sb.append(name).append("/META-INF/wsdl/un-");
  sb.append(portType).append(".wsdd");
if (debug) System.err.println("WebsvcsSrv.undeploy("+name+","+portType+") => "+sb.toString());
  undeploy(sb.toString());
}
/**
 * undeploys the webservice described by the given undeploy wsdd file
 */
public void undeploy(String wsdd) throws Exception {

  String[] args={"-l", axisAdminUrl, wsdd};
  try {
    AdminClient adminClient = new AdminClient();
    String res=adminClient.process(args);
if (debug) System.err.println("WebsvcsSrv.undeploy: AdminClient.process(\"-l\",\""+axisAdminUrl+"\",\""+wsdd+"\") => ["+res+"]");
  } catch (Exception e) {
    e.printStackTrace();
    throw e;
  }
}
/**
 * generates the source of a JAX-RPC handler proxy delegating to the ejb
 */
String generateHandlerProxy(Session ejb, String path, Handler handler, String jndi) throws Exception {
  String proxy=getHandlerProxyClass(ejb,handler);
  String packageName=getPackage(proxy);
  String className=getClass(proxy);
  
  StringBuffer sb=new StringBuffer(getAbsolutePath(path));

  sb.append(proxy.replace('.','/')).append(".java");
  File pf=new File(sb.toString().replace('/',File.separatorChar));
if (debug) System.err.println("Handler:"+pf);
  
  PrintWriter out=new PrintWriter(new FileWriter(pf));
  
  out.println("package "+packageName+";");
  out.println();
  out.println("import javax.rmi.PortableRemoteObject;");
  out.println("import zenvizo.server.WebsvcEjb;");
  out.println();
  out.println("public class "+className+" extends zenvizo.server.JaxrpcHandler {");
  out.println("\tpublic "+className+"() {");
  out.println("\t\tsuper();");
  out.println("\t\thandlerClass=\""+handler.getHandlerClass()+"\";");
  out.println("\t\turl=\""+getJndiUrl()+"\";");
  // remove ejb/ from jndi beginning
  if (jndi.startsWith("ejb/"))
    jndi=jndi.substring(4);
  out.println("\t\tjndi=\""+jndi+"\";");
  out.println("\t\ttry {");
  out.println("\t\t\tObject obj=createHome();");
  out.println("\t\t\t"+ejb.getHome()+" home=("+ejb.getHome()+")");
  out.println("\t\t\t\tPortableRemoteObject.narrow(obj,"+ejb.getHome()+".class);");
  out.println("\t\t\tbean=(WebsvcEjb) home.create();");
  out.println("\t\t} catch (Exception x) {");
  out.println("\t\t\tx.printStackTrace();");
  out.println("\t\t\tthrow new javax.xml.rpc.JAXRPCException(x);");
  out.println("\t\t}");
  out.println("\t}");
  out.println("}");
  out.close();
  return pf.getAbsolutePath();
}
String generateEjbProxy(String intfName, String home, String path, String jndi) throws Exception {
  String remote=intfName+WebsvcsSrv.PROXY_SUFFIX;
  String packageName=getPackage(remote);
  String className=getClass(remote);
  
  StringBuffer sb=new StringBuffer(getAbsolutePath(path));

  sb.append(remote.replace('.','/')).append(".java");
  File pf=new File(sb.toString().replace('/',File.separatorChar));
if (debug) System.err.println("EjbProxy:"+pf);
  
  PrintWriter out=new PrintWriter(new FileWriter(pf));
  out.println("package "+packageName+";");
  out.println();
  out.println("import javax.rmi.PortableRemoteObject;");
  out.println("import java.rmi.RemoteException;");
  out.println();
  out.println("public class "+className+" extends zenvizo.server.WebsvcEjbProxy {");
  out.println(intfName+" bean;");
  out.println();
  out.println("\tpublic "+className+"() throws Exception {");
  out.println("\t\tsuper();");
  out.println("\t\turl=\""+getJndiUrl()+"\";");
  // remove ejb/ from jndi beginning
  if (jndi.startsWith("ejb/"))
    jndi=jndi.substring(4);
  out.println("\t\tjndi=\""+jndi+"\";");
  out.println("\t\ttry {");
  out.println("\t\t\tObject obj=createHome();");
  out.println("\t\t\t"+home+" home=("+home+")");
  out.println("\t\t\t\tPortableRemoteObject.narrow(obj,"+home+".class);");
  out.println("\t\t\tbean=home.create();");
  out.println("\t\t} catch (Exception x) {");
  out.println("\t\t\tx.printStackTrace();");
  out.println("\t\t\tthrow x;");
  out.println("\t\t}");
  out.println("\t}");
  out.println();

  try {
  // The interface is loaded through the context class loader, so updateClassLoader must have run
  // for this jar.
  Class intf=Thread.currentThread().getContextClassLoader().loadClass(intfName);
  // Only the interface and its direct superinterfaces are scanned, skipping java.* and javax.*
  // ones. Deeper ancestors are not visited.
  ArrayList lst=new ArrayList(); // keep interface order
  lst.add(intf);
  Class[] supIntf=intf.getInterfaces();
  for (int i=0;i<supIntf.length;i++) {
    if (supIntf[i].getName().startsWith("java.") || supIntf[i].getName().startsWith("javax."))
      continue;
    lst.add(supIntf[i]); 
  }
  int sz=lst.size();
  for (int i=0;i<sz;i++)
    generateMethods(out, (Class)lst.get(i));
  
  out.println("}");
  } finally {
    out.close();
  }
  return pf.getAbsolutePath();
}
public void generateMethods(PrintWriter out, Class cls) throws Exception {
  Method[] met = cls.getDeclaredMethods(); // can be interface
  int p=0;
  for (int i=0;i<met.length;i++) {
    for (int ii=0;ii<processMethod.length;ii++) {
      if (!processMethod[ii].equals(met[i].getName()))
        continue;
      p++;
      break;
    }
  }
  // The count includes every declared method whose name is in processMethod, overloads included.
  // Only when it equals the list length (seven) are those methods left out of the proxy; otherwise
  // every declared method gets a delegating wrapper.
  boolean isProcess = (p==processMethod.length);
  
  for (int i=0;i<met.length;i++) {
    boolean found=false;
    if (isProcess) {
      for (int ii=0;ii<processMethod.length;ii++) {
        if (!processMethod[ii].equals(met[i].getName()))
          continue;
        found=true;
        break;
      }
    }
    if (!found) {
      // The wrapper always declares "throws Exception" and names its parameters p0, p1 and so on.
      // Around the bean call it runs setMessageContext before and updateMessageContext after.
      out.print("\tpublic "+getType(met[i].getReturnType().getName())+" "+met[i].getName()+"(");
      Class[] pars=met[i].getParameterTypes();
      for (int j=0;j<pars.length;j++) {
        if (j>0)
          out.print(", ");
        out.print(getType(pars[j].getName())+" p"+j);
      }
      out.println(") throws Exception {");
  
      out.println("\t\ttry {");
      out.println("\t\t\tsetMessageContext(bean);");
      out.print("\t\t\t");
      if (!met[i].getReturnType().equals(Void.TYPE))
        out.print(getType(met[i].getReturnType().getName())+" ret = ");
      out.print("bean."+met[i].getName()+"(");
      for (int j=0;j<pars.length;j++) {
        if (j>0)
          out.print(", ");
        out.print("p"+j);
      }  
      out.println(");");
      out.println("\t\t\tupdateMessageContext(bean);");
      if (!met[i].getReturnType().equals(Void.TYPE))
        out.println("\t\t\treturn ret;");
      out.println("\t\t} catch (Exception x) {");
      out.println("\t\t\tx.printStackTrace();");
      out.println("\t\t\tthrow x;");
      out.println("\t\t}");
      out.println("\t}");
      out.println();
    }
  }
}
/**
 * Turns a Class.getName() result into source syntax; a name with no '[' is returned unchanged.
 * Each '[' adds one "[]", so "[[I" becomes "int[][]" and "[Ljeebop.server.ejb30.Contact;" becomes
 * "zenvizo.server.ejb30.Contact[]".
 */
String getType(String s) {
  int arr=0;
  int pos;
  while ((pos=s.indexOf('['))>=0) {
    s=s.substring(pos+1);
    arr++;
  }
  if (arr==0)
    return s;
  else if (!s.startsWith("L")) {
    for (int i=0;i<primitiveJava.length;i++) {
      if (s.equals(primitiveJava[i])) {
        s=primitive[i];
        break;
      }
    }
  } else { // ex:[Ljeebop.server.ejb30.Contact;
    s=s.substring(1);
    if (s.endsWith(";"))
      s=s.substring(0,s.length()-1);
  }
  StringBuffer sb = new StringBuffer(s);
  for (int i=0;i<arr;i++)
    sb.append("[]");
  return sb.toString();
}
/**
 * Uses the service endpoint's package (as the wsdd names it) plus the handler's simple name plus
 * "WebService". Endpoint "a.b.Shop" and handler "x.y.Log" give "a.b.LogWebService".
 */
String getHandlerProxyClass(Session ejb, Handler handler) {
  String rem=ejb.getServiceEndpoint();
  int dot = rem.lastIndexOf(".");
  StringBuffer sb = new StringBuffer();
  if (dot!=-1)
    sb.append(rem.substring(0,dot+1));
  String hc = handler.getHandlerClass();
  dot = hc.lastIndexOf(".");
  if (dot!=-1)
    sb.append(hc.substring(dot+1));
  else
    sb.append(hc);
  sb.append("WebService");
  return sb.toString();
}
/**
 * Without a dot, the whole name is returned, the same as getClass.
 */
String getPackage(String cl) {
  int dot=cl.lastIndexOf(".");
  if (dot!=-1)
    return cl.substring(0,dot);
  return cl;  
}
String getClass(String cl) {
  int dot=cl.lastIndexOf(".");
  if (dot!=-1)
    return cl.substring(dot+1);
  return cl;  
}
  void compile(List src) throws Exception {

    Javac5 comp = new Javac5();
    // The context class loader must be a URLClassLoader, which updateClassLoader sets up; any
    // other loader fails this cast.
    URLClassLoader cl=(URLClassLoader)Thread.currentThread().getContextClassLoader();
    StringBuffer cp=new StringBuffer();
    while (true) {
      
      URL[] urls=cl.getURLs();
      for (int i=0;i<urls.length;i++) {
        cp.append(File.pathSeparator);
        // substring(5) drops the "file:" prefix, so every URL on the chain is assumed to be a file
        // URL. Each entry is preceded by the path separator, so the class path starts with one.
        cp.append(urls[i].toString().substring(5));
      }
      // The walk goes up the parents only while each one is a URLClassLoader and stops at the
      // first that is not.
      if (cl.getParent()==null || !(cl.getParent() instanceof URLClassLoader))
        break;
      cl=(URLClassLoader)cl.getParent();
    }
    comp.setClassPath(cp.toString());
    for (Iterator it=src.iterator();it.hasNext();) {
      String javaSource=(String)it.next();
if (debug) System.err.println("Compile:"+javaSource);
      // The first source that fails stops the loop. Its errors, one per line, become the exception
      // message, and later sources stay uncompiled.
      if (!comp.compile(javaSource)) {
        StringBuffer sb = new StringBuffer();
        String[] errs=comp.getErrors();
        for (int i=0;i<errs.length;i++) {
          sb.append(errs[i]);
          sb.append(System.getProperty("line.separator"));
        }
        System.err.println("Compile errors : "+sb.toString());
        throw new IllegalArgumentException(sb.toString());
      }
    }
  }
  public static void main(String[] args)  throws Exception {
    WebsvcsSrv gen=new WebsvcsSrv();
    gen.setJndiUrl("jbrmi://localhost:1099");
    gen.setAxisAdminUrl("http://localhost:8080/axis/services/AdminService");
    // args[0] is a path or URL to an application holding zenvizo-ea.xml.
    gen.deploy(args[0]);
  }
}
