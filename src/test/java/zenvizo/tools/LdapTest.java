/*
 * Starts an UnboundID in-memory directory with a root bind account, the people, group and role
 * units, one user and one admins group. Ldap.main is then driven through StdCapture, and both its
 * printed output and the directory entries, read straight from the server, are checked. The server
 * is started once and shared, so changes made by one test are seen by the other.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Ldap against an in-memory directory on 127.0.0.1:389, the port the tool fixes.
 */
class LdapTest {
	static final String DC = "dc=demo,dc=example";
	static InMemoryDirectoryServer server;

	@BeforeAll
	static void start() throws Exception {
		InMemoryDirectoryServerConfig c = new InMemoryDirectoryServerConfig(DC);
		c.addAdditionalBindCredentials("cn=root," + DC, "secret");
		// Binding port 389 can need extra privileges on some systems, and then setup fails for
		// every test in the class.
		c.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 389, null));
		server = new InMemoryDirectoryServer(c);
		server.add("dn: " + DC, "objectClass: domain", "dc: demo");
		for (String ou : new String[] { "people", "group", "role" }) {
			server.add("dn: ou=" + ou + "," + DC, "objectClass: organizationalUnit", "ou: " + ou);
		}
		server.add("dn: uid=alice,ou=people," + DC, "objectClass: inetOrgPerson", "uid: alice", "cn: Alice", "sn: A",
				"mail: alice@demo.example", "userPassword: pw1");
		server.add("dn: cn=admins,ou=group," + DC, "objectClass: groupOfUniqueNames", "cn: admins",
				"uniqueMember: cn=root," + DC);
		server.startListening();
	}

	@AfterAll
	static void stop() {
		server.shutDown(true);
	}

	/**
	 * Builds an array two longer than args, with -h and the host first and the caller's arguments
	 * copied after them, and returns the captured standard output.
	 */
	static String ldap(String... args) throws Exception {
		String[] all = new String[args.length + 2];
		all[0] = "-h";
		all[1] = "127.0.0.1";
		System.arraycopy(args, 0, all, 2, args.length);
		return StdCapture.run(false, () -> Ldap.main(all));
	}

	@Test
	void addUserUserListDel() throws Exception {
		// addUser takes the group in -p1 and the user in -p2, and the check looks for alice's full
		// DN among the group's uniqueMember values.
		ldap("-o", "addUser", "-p1", "admins", "-p2", "alice");
		assertTrue(server.getEntry("cn=admins,ou=group," + DC).hasAttributeValue("uniqueMember", "uid=alice,ou=people," + DC));
		assertEquals("admins", ldap("-o", "userGroups", "-p1", "alice").trim());

		// The user operation prints each attribute as an "attribute:" line followed by its
		// "value:" line.
		String user = ldap("-o", "user", "-p1", "alice");
		assertTrue(user.contains("attribute: mail\nvalue: alice@demo.example\n"), user);

		assertTrue(ldap("-o", "list", "-p1", "ou=people").contains("uid = alice\n"));

		ldap("-o", "del", "-p1", "alice");
		assertNull(server.getEntry("uid=alice,ou=people," + DC));
		// Once alice is deleted the people unit has no children left, and list then prints nothing
		// at all.
		assertEquals("", ldap("-o", "list", "-p1", "ou=people"));
	}

	@Test
	void schemaPrintsClassDefinitions() throws Exception {
		String out = ldap("-o", "schema", "-p1", "ClassDefinition");
		assertTrue(out.contains("attribute: NAME\nvalue: inetOrgPerson\n"), out);
	}
}
