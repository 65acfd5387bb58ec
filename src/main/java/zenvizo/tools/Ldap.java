/*
 * Command-line LDAP client over JNDI: options give the host, bind user, password, base suffix
 * (-dc), an operation (-o) and up to two parameters, and each operation builds distinguished names
 * under that suffix in the ou=people, ou=group and ou=role branches. The check operation connects
 * first and adds the user's credentials to the context afterwards; every other operation gets
 * credentials chosen from the user name when the context is created. Results go to standard output
 * as attribute and value lines, with byte-array values turned into strings in the platform
 * charset. Naming errors propagate out of main.
 */
package zenvizo.tools;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class Ldap {
   public Ldap() {
   }
   public static void syntax() {
      System.err.println("Ldap <-h host><-u user><-p pass><-o cmd><-p1 par1><-p2 par2>");
   }
   public static final void main(String[] args) throws Exception
   {
      String host="localhost";
      String user="root";
      String pass="secret";
      String dc="dc=demo,dc=example";
      String cmd="";
      String par="";
      String par2="";
      // A value option consumes the next argument only if one exists; -? prints the syntax and
      // returns before any connection is made.
      for(int i=0;i<args.length;i++) {
         if("-h".equals(args[i]) && i<args.length-1) {
            host=args[++i];
         } else if("-u".equals(args[i]) && i<args.length-1) {
            user=args[++i];
         } else if("-p".equals(args[i]) && i<args.length-1) {
            pass=args[++i];
         } else if("-dc".equals(args[i]) && i<args.length-1) {
            dc=args[++i];
         } else if("-o".equals(args[i]) && i<args.length-1) {
            cmd=args[++i];
         } else if("-p1".equals(args[i]) && i<args.length-1) {
            par=args[++i];
         } else if("-p2".equals(args[i]) && i<args.length-1) {
            par2=args[++i];
         } else if("-?".equals(args[i])) {
            syntax();
            return;
         }
      }
      Hashtable env = new Hashtable();
      env.put(Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.ldap.LdapCtxFactory");
      // Only the host is configurable: the port is fixed at 389 and the URL carries no base name,
      // so each operation passes names that end in the -dc suffix.
      env.put(Context.PROVIDER_URL, "ldap://"+host+":389");
      if("check".equals(cmd)) {
         DirContext ctx = new InitialDirContext(env);
         // In check the principal is always uid=<user>,ou=people,<dc>, even for root or noauth,
         // and it is added to an already created context rather than given at creation.
         ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, "uid=" + user + ",ou=people,"+dc);
         ctx.addToEnvironment(Context.SECURITY_CREDENTIALS, pass);
         String[] retrAttr=null;
         if(par!=null) {
            ArrayList l=new ArrayList();
            // The comma-separated -p1 list names the attributes to fetch; for example -p1 cn,mail
            // gives {"cn","mail"}.
            StringTokenizer st=new StringTokenizer(par,",");
            while(st.hasMoreTokens()) {
               l.add(st.nextToken());
            }
            retrAttr=(String[])l.toArray(new String[l.size()]);
         }
         Attributes attributes = ctx.getAttributes("", retrAttr);
         for (NamingEnumeration en = attributes.getAll(); en.hasMore(); ) {
            Attribute attr = (Attribute)en.next();
            String s=attr.getID();
            for (NamingEnumeration en2 = attr.getAll(); en2.hasMore(); ) {
               Object o=en2.next();
               if(o instanceof byte[]) o= new String((byte[])o);  
               System.out.println(s+" = "+o);
            }
         }
         System.out.println("OK");
         ctx.removeFromEnvironment(Context.SECURITY_PRINCIPAL);
         ctx.removeFromEnvironment(Context.SECURITY_CREDENTIALS);
         return;
      }
       // noauth sends no principal, root binds as cn=root,<dc>, and any other name as a people
       // entry; for example -u u1 with the default suffix gives
       // uid=u1,ou=people,dc=demo,dc=example.
       if(!"noauth".equals(user)) {
          if("root".equals(user)) {
            env.put(Context.SECURITY_PRINCIPAL,"cn="+user+","+dc);
         } else {
            env.put(Context.SECURITY_PRINCIPAL,"uid="+user+",ou=people,"+dc);
         }
         env.put(Context.SECURITY_CREDENTIALS, pass);
      }
      // The connection and bind are made here, before the operation is chosen, so a failed bind
      // ends the run even for an empty or unknown -o.
      DirContext ctx = new InitialDirContext(env);

      if("list".equals(cmd)) {
         // -p1 is a relative name placed before the suffix, so -p1 ou=people searches
         // ou=people,dc=demo,dc=example; the empty attribute set matches every object in that
         // context, and a blank line separates the entries.
         String name=par+","+dc;
         Attributes matchingAttributes= new BasicAttributes(true);
         for (NamingEnumeration ne = ctx.search(name,matchingAttributes); ne.hasMore();)
         {
            SearchResult	  sr =   (SearchResult) ne.next();
            Attributes	  answer =   sr.getAttributes();
            for   (NamingEnumeration   ae =   answer.getAll();  ae.hasMore();) {
               Attribute	  attr =   (Attribute) ae.next();
               for(NamingEnumeration en=attr.getAll();en.hasMore();) {
                  Object o=en.next();
                  if(o instanceof byte[]) o= new String((byte[])o);  
                  System.out.println(attr.getID()+" = "+o);
               }
            }
            System.out.println();
         }
      } else if("userGroups".equals(cmd) || "userRoles".equals(cmd)) {
    	 String name;
    	 if("userGroups".equals(cmd)) {
    	    name="ou=group,"+dc;
    	 } else {
        	name="ou=role,"+dc;
    	 }
    	 // Groups or roles are found by a one-level search whose filter matches the user's full DN
    	 // in uniqueMember; for example -p1 u1 gives
    	 // (uniqueMember=uid=u1,ou=people,dc=demo,dc=example). Only cn is returned and printed
    	 // bare, one per line, and values that are neither String nor byte[] are skipped.
    	 String filter="(uniqueMember=uid="+par+",ou=people,"+dc+")";
         SearchControls controls = new SearchControls();
         controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
         String[] attrIDs = {"cn"} ;
         controls.setReturningAttributes(attrIDs) ;
         for (NamingEnumeration ne = ctx.search(name,filter,controls); ne.hasMore();)
         {
            SearchResult	  sr =   (SearchResult) ne.next();
            Attributes	  answer =   sr.getAttributes();
            for   (NamingEnumeration   ae =   answer.getAll();  ae.hasMore();) {
               Attribute	  attr =   (Attribute) ae.next();
               for(NamingEnumeration en=attr.getAll();en.hasMore();) {
                  Object o=en.next();
                  if(o instanceof byte[]) {
                	  System.out.println( new String((byte[])o)); 
                  } else if(o instanceof String) {
                	  System.out.println(o); 
                  }
               }
            }
         }
     } else if("user".equals(cmd)) {
         // Only these three attributes of the people entry named by -p1 are requested; attributes
         // the entry lacks are not listed.
         String[] attrIDs = {"uid","userPassword","mail"} ;
         String name="uid="+par+",ou=people,"+dc;
         Attributes	  answer =   ctx.getAttributes(name,attrIDs);
         for   (NamingEnumeration   ae =   answer.getAll();  ae.hasMore();) {
            Attribute	  attr =   (Attribute) ae.next();
            System.out.println("attribute: "+attr.getID()); 
            for(NamingEnumeration en=attr.getAll();en.hasMore();) {
               Object o=en.next();
               if(o instanceof byte[]) o= new String((byte[])o);  
               System.out.println("value: "+o); 
            }
         }
      } else if("group".equals(cmd)) {	
         // Group and role reads differ only in the branch: cn=<p1> under ou=group or ou=role,
         // returning cn and its uniqueMember values.
         String name="cn="+par+",ou=group,"+dc;
         String[] attrIDs = {"cn","uniqueMember"} ;
         Attributes	  answer =   ctx.getAttributes(name,attrIDs);
         for   (NamingEnumeration   ae =   answer.getAll();  ae.hasMore();) {
            Attribute	  attr =   (Attribute) ae.next();
            System.out.println("attribute: "+attr.getID()); 
            for(NamingEnumeration en=attr.getAll();en.hasMore();) {
               Object o=en.next();
               if(o instanceof byte[]) o= new String((byte[])o);  
               System.out.println("value: "+o); 
            }
         }
      } else if("role".equals(cmd)) {	
         String name="cn="+par+",ou=role,"+dc;
         String[] attrIDs = {"cn","uniqueMember"} ;
         Attributes	  answer =   ctx.getAttributes(name,attrIDs);
         for   (NamingEnumeration   ae =   answer.getAll();  ae.hasMore();) {
            Attribute	  attr =   (Attribute) ae.next();
            System.out.println("attribute: "+attr.getID()); 
            for(NamingEnumeration en=attr.getAll();en.hasMore();) {
               Object o=en.next();
               if(o instanceof byte[]) o= new String((byte[])o);  
               System.out.println("value: "+o); 
            }
         }
      } else if("modify".equals(cmd)) {
    	 String name="uid="+par+",ou=people,"+dc;
         ModificationItem[] mods = new ModificationItem[1];
         // REPLACE_ATTRIBUTE sets mail to -p2 whatever values it held before.
         mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("mail",par2));
         ctx.modifyAttributes(name,mods);
      } else if("add".equals(cmd)) {
         // The new people entry named by -p1 uses that same value for uid, sn and cn, -p2 as
         // userPassword and inetOrgPerson as its object class; attribute IDs are matched ignoring
         // case.
         Attributes matchAttrs = new BasicAttributes(true) ;
         matchAttrs.put(new BasicAttribute("uid",par));
         matchAttrs.put(new BasicAttribute("userPassword",par2));
         matchAttrs.put(new BasicAttribute("sn",par));
         matchAttrs.put(new BasicAttribute("cn",par));
         matchAttrs.put(new BasicAttribute("objectclass","inetOrgPerson"));
         String name="uid="+par+",ou=people,"+dc;
         ctx.bind(name,ctx,matchAttrs);
      } else if("addUser".equals(cmd)) {
    	 // -p1 names the group and -p2 the user, stored as a full DN; for example -p1 staff -p2 u1
    	 // adds uid=u1,ou=people,dc=demo,dc=example to cn=staff,ou=group,dc=demo,dc=example.
    	 String name="cn="+par+",ou=group,"+dc;
    	 String attr="uid="+par2+",ou=people,"+dc;
         ModificationItem[] mods = new ModificationItem[1];
         mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("uniqueMember",attr));
         ctx.modifyAttributes(name,mods);
      } else if("delUser".equals(cmd)) {
    	 String name="cn="+par+",ou=group,"+dc;
    	 String attr="uid="+par2+",ou=people,"+dc;
         ModificationItem[] mods = new ModificationItem[1];
         // REMOVE_ATTRIBUTE with a value deletes only that member DN and leaves the group's other
         // members in place.
         mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("uniqueMember",attr));
         ctx.modifyAttributes(name,mods);
      } else if("del".equals(cmd)) {
         String name="uid="+par+",ou=people,"+dc;
         ctx.unbind(name);
      } else if("schema".equals(cmd)) {
    	 // -p1 is a name inside the schema tree; each object found under it is printed with all
    	 // its attributes, separated by blank lines.
    	 DirContext schema=ctx.getSchema("");
         DirContext personSchema = (DirContext)schema.lookup(par);
         for (NamingEnumeration ne = personSchema.search("", null); ne.hasMore();)
         {
            SearchResult	  sr =   (SearchResult) ne.next();
            Attributes	  answer =   sr.getAttributes();
            for   (NamingEnumeration   ae =   answer.getAll();  ae.hasMore();) {
               Attribute	  attr =   (Attribute) ae.next();
               System.out.println("attribute: "+attr.getID()); 
               for(NamingEnumeration en=attr.getAll();en.hasMore();) {
                  Object o=en.next();
                  if(o instanceof byte[]) o= new String((byte[])o);  
                  System.out.println("value: "+o); 
               }
            }
            System.out.println();
         }
      } else {
         // An empty or unknown -o ends here, after the connection has already been made.
         syntax();
      }
      
      
   }
}
