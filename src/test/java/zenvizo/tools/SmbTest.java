/*
 * Runs the Smb tool against a samba smbd that is started once for the class on a free loopback
 * port. The server's config, runtime folders, log and share all live under the class's JUnit temp
 * folder. startSamba writes smb.conf, registers the current OS user with the password secret
 * through smbpasswd, launches smbd and polls the port until it accepts; stopSamba ends smbd and
 * its child processes. Tests reach the server in-process through smb() or through a child JVM fed
 * prompt lines, and they check results by reading the share folder directly.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Smb against a private samba smbd on a loopback port (SMB1, a user, a writable share). */
class SmbTest {
	/**
	 * Shared by every test; it stays null when the class is skipped before launch, and stopSamba
	 * checks for that.
	 */
	static Process smbd;
	static String host;
	/**
	 * The folder smbd serves as [share], so tests can check uploads, renames and deletes on the
	 * local disk.
	 */
	static File share;
	/**
	 * Static, so one folder serves the whole class and files written by the first test stay
	 * visible to the second.
	 */
	@TempDir static File dir;

	@BeforeAll
	static void startSamba() throws Exception {
		// An assumption rather than an assertion, so the class is skipped, not failed, when smbd
		// is absent.
		assumeTrue(new File("/usr/sbin/smbd").exists(), "samba is not installed (.ci/run installs it)");
		int port;
		// The socket is closed before smbd starts, so the free port is released for smbd to bind.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		host = "127.0.0.1:" + port;
		share = new File(dir, "share");
		StringBuilder conf = new StringBuilder("[global]\nserver role = standalone server\nserver min protocol = NT1\n"
				+ "smb ports = " + port + "\ninterfaces = 127.0.0.1\nbind interfaces only = yes\npassdb backend = tdbsam\n"
				+ "load printers = no\nprintcap name = /dev/null\ndisable spoolss = yes\nmap to guest = never\n");
		// Each runtime directory setting points into the temp folder under a dashed name, so "lock
		// directory" becomes dir/lock-directory.
		for (String d : new String[] {"lock directory", "state directory", "cache directory", "pid directory", "private dir", "ncalrpc dir"}) {
			File f = new File(dir, d.replace(' ', '-'));
			f.mkdirs();
			conf.append(d).append(" = ").append(f).append('\n');
		}
		conf.append("log file = ").append(new File(dir, "smbd.log")).append("\n[share]\npath = ").append(share).append("\nread only = no\n");
		share.mkdirs();
		File smbConf = new File(dir, "smb.conf");
		Files.writeString(smbConf.toPath(), conf);
		// -s makes smbpasswd read the password twice from standard input, and -c makes the user go
		// into this config's tdbsam database.
		Process pw = new ProcessBuilder("smbpasswd", "-c", smbConf.getPath(), "-s", "-a", System.getProperty("user.name"))
				.redirectErrorStream(true).start();
		pw.getOutputStream().write("secret\nsecret\n".getBytes());
		pw.getOutputStream().close();
		// The output is drained before waitFor so the child cannot stall on a full pipe.
		pw.getInputStream().readAllBytes();
		assertEquals(0, pw.waitFor());
		// -F keeps smbd in the foreground, so this Process is the daemon itself and destroy can
		// reach it.
		smbd = new ProcessBuilder("/usr/sbin/smbd", "-F", "-s", smbConf.getPath())
				.redirectErrorStream(true).redirectOutput(new File(dir, "smbd.out")).start();
		// The port is polled every 100 ms, which gives up after about 15 s (i > 150) or at once if
		// smbd has exited, rethrowing the last connect error.
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) { break; } catch (IOException e) {
				if (i > 150 || !smbd.isAlive()) throw e;
				Thread.sleep(100);
			}
		}
	}

	@AfterAll
	static void stopSamba() throws Exception {
		if (smbd != null) {
			// Child processes are destroyed before smbd itself.
			smbd.descendants().forEach(ProcessHandle::destroy);
			smbd.destroy();
			smbd.waitFor();
		}
	}

	/** runs Smb's main with -o and returns what it printed, stdout then stderr */
	static String smb(String... args) throws Exception {
		// Every call logs in as the current user with password secret on the share, and the
		// caller's arguments follow.
		List<String> a = new ArrayList<>(List.of("-h", host, "-s", "share", "-u", System.getProperty("user.name"), "-p", "secret"));
		a.addAll(List.of(args));
		// With null input, standard input is left as is, and stdout and stderr are returned as one
		// string.
		return StdCapture.runBoth(null, () -> Smb.main(a.toArray(new String[0])));
	}

	@Test
	void fileOperationsWithO() throws Exception {
		File local = new File(dir, "report.txt");
		Files.writeString(local.toPath(), "twelve bytes");
		// put stores the file under its own name at the share root.
		smb("-o", "put", "-f", local.getPath());
		assertEquals("twelve bytes", Files.readString(new File(share, "report.txt").toPath()));
		String dir = smb("-o", "dir");
		// A listing line is time-date, the name, seven spaces, then the size; "twelve bytes" is 12
		// characters, hence "12 bytes".
		assertTrue(Pattern.compile("(?m)^\\d\\d:\\d\\d:\\d\\d-\\d\\d/\\d\\d/\\d{4} report.txt {7}12 bytes$").matcher(dir).find(), dir);

		// After the rename and the copy, report.txt is gone and copy.txt holds the same twelve
		// bytes.
		smb("-o", "rename", "-f", "report.txt", "-f2", "renamed.txt");
		smb("-o", "copy", "-f", "renamed.txt", "-f2", "copy.txt");
		smb("-o", "mkdir", "-f", "sub");
		assertTrue(new File(share, "sub").isDirectory());
		assertFalse(new File(share, "report.txt").exists());
		assertEquals("twelve bytes", Files.readString(new File(share, "copy.txt").toPath()));
		smb("-o", "delete", "-f", "copy.txt");
		assertFalse(new File(share, "copy.txt").exists());

		// A missing file is reported as printed text, not thrown, so its output is checked by its
		// prefix.
		String missing = smb("-o", "get", "-f", "missing.txt");
		assertTrue(missing.startsWith("Got SmbException code=-1073741772 : "), missing);
	}

	/** the prompt in a child JVM whose working folder receives the get; blank lines run nothing */
	@Test
	void promptCdAndGet() throws Exception {
		new File(share, "in").mkdirs();
		Files.writeString(new File(share, "in/data.csv").toPath(), "a;b\n");
		File work = new File(dir, "work");
		work.mkdirs();
		// The input includes one empty line and one line of spaces, and the failing cd is followed
		// by q, so the session still ends with exit code 0.
		ChildJvm.Ended child = ChildJvm.run(work, null, "cd in\n\n  \npwd\nget data.csv\ncd nowhere\nq\n", 120, "zenvizo.tools.Smb",
				"-h", host, "-s", "share", "-u", System.getProperty("user.name"), "-p", "secret");
		String out = child.out();
		assertEquals(0, child.exit());
		// pwd prints the current folder as a full smb URL.
		assertTrue(out.contains("smb://" + host + "/share/in/"), out);
		assertTrue(out.contains("nowhere/: no such directory"), out);
		// get writes into the child's working folder.
		assertEquals("a;b\n", Files.readString(new File(work, "data.csv").toPath()));
	}
}
