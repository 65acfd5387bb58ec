/*
 * Tests Ftp's command line, its API, exec scripts and a gateway post command against an Apache
 * FtpServer started once on a loopback port picked by the system, with user bob whose home is root
 * in the shared temp folder. ftp() adds host, port and credentials in front of the caller's
 * arguments and returns all that was printed; results are then checked by reading root directly on
 * the server side and local folders on the client side. Tests use separate remote folders (tree,
 * in, gw, inter), and gatewayFromJeefsXml sets zenvizo.base only for its own run and restores it.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.Files;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import zenvizo.jms.gw.FtpEndpointDefinition;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.GatewayWriteComplete;
import zenvizo.jms.gw.QueueEndpointDefinition;
import zenvizo.jms.gw.ftp.FTPClient;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.util.FileUtility;

/** Ftp against Apache FtpServer on a free loopback port. */
class FtpTest {
	static FtpServer server;
	static int port;
	/**
	 * Shared by all tests: the server's root and every local source, destination and script live
	 * under it.
	 */
	@TempDir static File dir;
	static File root;

	@BeforeAll
	static void startServer() throws Exception {
		root = new File(dir, "root");
		root.mkdirs();
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		// Port 0 leaves the choice to the system; the real port is only known after start.
		lf.setPort(0);
		sf.addListener("default", lf.createListener());
		BaseUser u = new BaseUser();
		u.setName("bob");
		u.setPassword("pw");
		u.setHomeDirectory(root.getPath());
		// Write permission lets bob upload, create folders, rename and delete.
		u.setAuthorities(List.<Authority>of(new WritePermission()));
		sf.getUserManager().save(u);
		server = sf.createServer();
		server.start();
		// Read back after start, since before it the listener still holds 0.
		port = sf.getListener("default").getPort();
	}

	@AfterAll
	static void stopServer() {
		// start may have failed before server was set.
		if (server != null)
			server.stop();
	}

	/** runs Ftp's main against the server and returns what it printed */
	static String ftp(String... args) throws Exception {
		// Eight fixed arguments first, so ftp("-c", "pwd") runs main with ten.
		String[] a = new String[args.length + 8];
		System.arraycopy(new String[] {"-h", "127.0.0.1", "-P", "" + port, "-u", "bob", "-p", "pw"}, 0, a, 0, 8);
		System.arraycopy(args, 0, a, 8, args.length);
		// A null input means main gets no standard input here.
		return StdCapture.runBoth(null, () -> Ftp.main(a));
	}

	static File write(File f, String content) throws IOException {
		FileUtility.WriteFile(f, content);
		return f;
	}

	static String read(File f) throws IOException {
		return Files.readString(f.toPath());
	}

	@Test
	void rputListRgetRdel() throws Exception {
		File src = new File(dir, "src");
		write(new File(src, "a.txt"), "alpha");
		write(new File(src, "sub/b.txt"), "beta");
		// rput uploads the local tree src as remote tree; the count covers the two files.
		assertTrue(ftp("-c", "rput", "-l", src.getPath(), "-d", "tree").contains("2 files transfered"));
		assertEquals("beta", read(new File(root, "tree/sub/b.txt")));

		Ftp api = new Ftp();
		api.setHost("127.0.0.1");
		api.setPort(port);
		api.setUser("bob");
		api.setPassword("pw");
		// A non-recursive listing names the file and the sub folder; sorting removes the server's
		// ordering.
		assertEquals(List.of("a.txt", "sub"), List.of(api.list("tree", false)).stream().sorted().toList());
		api.disconnect();
		String list = ftp("-c", "list", "-d", "tree");
		// Each listing line is a name, two tabs, then the size ("alpha" gives 5 bytes) or <dir>.
		assertTrue(list.contains("a.txt\t\t5 bytes"), list);
		assertTrue(list.contains("sub\t\t<dir>"), list);

		File dest = new File(dir, "dest");
		// rget keeps the remote folder name, so files land under dest/tree, sub folders included.
		ftp("-c", "rget", "-d", "tree", "-l", dest.getPath());
		assertEquals("alpha", read(new File(dest, "tree/a.txt")));
		assertEquals("beta", read(new File(dest, "tree/sub/b.txt")));
		File flat = new File(dir, "flat");
		// mget takes only the folder's files: a.txt comes over, sub does not.
		ftp("-c", "mget", "-d", "tree", "-l", flat.getPath());
		assertEquals("alpha", read(new File(flat, "tree/a.txt")));
		assertFalse(new File(flat, "tree/sub").exists());

		// without -l, rget writes into the working folder (child JVM started there)
		File work = new File(dir, "work");
		work.mkdirs();
		// Exit value 0 within 120 seconds; the files must then appear under the child's working
		// folder.
		assertEquals(0, ChildJvm.run(work, null, "", 120, "zenvizo.tools.Ftp",
				"-h", "127.0.0.1", "-P", "" + port, "-u", "bob", "-p", "pw", "-c", "rget", "-d", "tree").exit());
		assertEquals("beta", read(new File(work, "tree/sub/b.txt")));

		String del = ftp("-c", "rdel", "-d", "tree");
		// rdel reports the two files and removes the folder itself as well.
		assertTrue(del.contains("2 file deleted"), del);
		assertFalse(new File(root, "tree").exists());
	}

	@Test
	void execScriptWithPostCommands() throws Exception {
		File data = write(new File(dir, "out/data.csv"), "1;2\n");
		File back = new File(dir, "back");
		back.mkdirs();
		// The pc line sets post commands run after the put; the second mkdir of an existing folder
		// does not end the script.
		File script = write(new File(dir, "job.ftp"), "# a comment\nmode pasv\ntype ascii\nverbose\n"
				+ "pc empty %f.ok,rename %f %f.sent\nconnect\nmkdir in\nmkdir in\ncd in\nput " + data + "\n"
				+ "get data.csv.sent " + back + "\nrename data.ok data.done\nexit\nput never.txt\n");
		String out = ftp("-c", "exec", "-f", script.getPath());
		assertTrue(out.contains("TYPE A") && out.contains("PASV"), out);
		// After the put, data.csv was renamed to data.csv.sent and an empty data.ok created, which
		// the script then renames to data.done.
		assertEquals(List.of("data.csv.sent", "data.done"), List.of(new File(root, "in").list()).stream().sorted().toList());
		assertEquals(0, new File(root, "in/data.done").length());
		assertEquals("1;2\n", read(new File(back, "data.csv.sent")));
	}

	/** the gateway's endpoint and queue from ${zenvizo.base}/conf/jeefs.xml, a class post command */
	@Test
	void gatewayFromJeefsXml() throws Exception {
		File queue = new File(dir, "queue");
		write(new File(queue, "m1.xml"), "<m/>");
		// Lets the queue path ${ftptest.dir}/queue in the written configuration resolve to the
		// temp queue folder.
		System.setProperty("ftptest.dir", dir.getPath());
		FtpEndpointDefinition wt = new FtpEndpointDefinition();
		wt.setHost("127.0.0.1");
		wt.setPort(port);
		wt.setUser("bob");
		wt.setPassword("pw");
		wt.setMode("ascii");
		wt.setConnectMode("pasv");
		wt.setRemoteDirectory("/gw");
		// The written backslash-t becomes a real tab in Stamp's tag, as the stamp file checked
		// below shows.
		wt.setPostCommand("class " + Stamp.class.getName() + " tag=done\\t1");
		QueueEndpointDefinition rf = new QueueEndpointDefinition();
		rf.setQueueName("outq");
		GatewayDefinition gd = new GatewayDefinition();
		gd.setName("toFtp");
		gd.setReadFrom(rf);
		gd.setWriteTo(wt);
		QueueDefinition qd = new QueueDefinition();
		qd.setName("outq");
		qd.setPath("${ftptest.dir}/queue");
		// Discard on acknowledge removes the message file from the queue once sent, which the last
		// assertion checks.
		qd.setOnAcknowledge("discard");
		JmsServer jeefs = new JmsServer();
		jeefs.setGatewayDefinition(new GatewayDefinition[] {gd});
		jeefs.setQueueDefinition(new QueueDefinition[] {qd});
		File base = new File(dir, "base");
		write(new File(base, "conf/jeefs.xml"), FileUtility.ToXml(jeefs));
		// gateway toFtp loads the endpoint and queue of that name; $gw is then used both as the
		// folder to enter and as what mput sends.
		File script = write(new File(dir, "gw.ftp"), "verbose\ngateway toFtp\nconnect\nmkdir /gw\ncd $gw\nmput $gw\ndisconnect\n");

		// zenvizo.base is set only around the run and put back, or cleared if it was unset.
		String old = System.getProperty("zenvizo.base");
		System.setProperty("zenvizo.base", base.getPath());
		String out;
		try {
			out = ftp("-c", "exec", "-f", script.getPath());
		} finally {
			if (old == null) System.clearProperty("zenvizo.base"); else System.setProperty("zenvizo.base", old);
		}
		assertTrue(out.contains("TYPE A") && out.contains("PASV"), out);
		assertEquals("<m/>", read(new File(root, "gw/m1.xml")));
		assertEquals("done\t1", read(new File(root, "gw/m1.xml.stamp")));
		assertFalse(new File(queue, "m1.xml").exists());
	}

	/** -t is the transfer type, -timeout the timeout */
	@Test
	void typeOption() throws Exception {
		// -t ascii shows as TYPE A in verbose output; -timeout takes a number.
		String out = ftp("-t", "ascii", "-timeout", "5000", "-v", "-c", "pwd");
		assertTrue(out.contains("TYPE A") && out.contains("Remote directory is /"), out);
	}

	/** at the prompt, mput and del without an argument take -l and -f; a put that fails ends only itself */
	@Test
	void promptCommandsWithoutArgument() throws Exception {
		File src = new File(dir, "inter");
		write(new File(src, "keep.txt"), "k");
		write(new File(src, "x.txt"), "x");
		new File(root, "inter").mkdirs();
		// No -c: main reads commands from standard input, and -d, -l and -f give the defaults for
		// commands typed without arguments.
		String[] a = {"-h", "127.0.0.1", "-P", "" + port, "-u", "bob", "-p", "pw", "-d", "inter", "-l", src.getPath(), "-f", "x.txt"};
		String out = StdCapture.runBoth("mput\ndel\nput nothere.txt\npwd\nquit\n", () -> Ftp.main(a));
		assertTrue(out.contains("2 files transfered") && out.contains("x.txt deleted") && out.contains("Error: "), out);
		assertTrue(out.contains("Remote directory is /inter"), out);
		// mput uploaded both files, del removed x.txt from -f, and the failed put left pwd still
		// to run, so only keep.txt remains.
		assertEquals(List.of("keep.txt"), List.of(new File(root, "inter").list()));
	}

	/**
	 * Called by the gateway after each file it writes: the tag from the post command's tag= part
	 * is uploaded as that file's name plus .stamp.
	 */
	public static class Stamp implements GatewayWriteComplete {
		String tag;

		public void setTag(String v) {
			tag = v;
		}

		public void writeCompleted(FTPClient client, String fileName) throws Exception {
			client.put(tag.getBytes(), fileName + ".stamp");
		}
	}
}
