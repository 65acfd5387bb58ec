/*
 * Starts StandInServer once for the class on a base folder that StandInBase.copy fills with four
 * free ports and the ">false<" and ">true<" pair, and points the zenvizo.base property at it. Each
 * test calls Ping through the ping helper, which runs setArgs and isAlive(true) under StdCapture
 * and stores the answer in the shared alive[0]. That value must therefore be read right after the
 * call it belongs to. The tests cover the rmi, jbrmi, acp, jbacp and http schemes, cluster status,
 * a closed port, wrong credentials, an unknown scheme, a mismatched server name, the licence check
 * and the -j wait option against local sockets.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvizo.standin.StandInServer;

/**
 * Ping against the stand-in server, started on a copy of stubs/base with free ports and an
 * auto-enabled fail-over config.
 */
class PingTest {

	@TempDir
	static File base;
	static StandInServer server;
	static int[] ports;

	@BeforeAll
	static void start() throws Exception {
		ports = StandInBase.freePorts(4);
		server = StandInServer.start(StandInBase.copy(base, ports, ">false<", ">true<"));
		// The alive message is expected to name this folder.
		System.setProperty("zenvizo.base", base.getPath());
	}

	@AfterAll
	static void stop() {
		server.stop();
		System.clearProperty("zenvizo.base");
		// Resets the JVM-wide default Authenticator so that none set during these tests carries
		// over.
		Authenticator.setDefault(null);
	}

	/**
	 * A one-element array lets the lambda in ping, which cannot assign a local variable, hand back
	 * isAlive's answer.
	 */
	static boolean[] alive = new boolean[1];

	/** Runs Ping on the arguments; returns its standard output, alive[0] what isAlive answered. */
	static String ping(String... args) throws Exception {
		return StdCapture.run(false, () -> {
			Ping ping = new Ping();
			ping.setArgs(args);
			alive[0] = ping.isAlive(true);
		});
	}

	@Test
	void aliveOverEachProtocolWithTheCredentialsOfPrincipals() throws Exception {
		// The jb variants reuse the rmi and acp ports: ports[0] for RMI, ports[2] for ACP and
		// ports[1] for HTTP; ports[3] is the cluster member port checked in clusterStatus.
		String[] urls = { "rmi://127.0.0.1:" + ports[0], "jbrmi://127.0.0.1:" + ports[0], "acp://127.0.0.1:" + ports[2],
			"jbacp://127.0.0.1:" + ports[2], "http://127.0.0.1:" + ports[1] };
		for (String url : urls) {
			String out = ping("-U", url);
			assertTrue(alive[0], url + ": " + out);
			assertTrue(out.contains("is alive"), out);
		}
		String out = ping("-U", urls[0]);
		assertTrue(out.contains("Zenvizo:zenvizo version 1.0-standin is alive in " + base.getPath()), out);
	}

	@Test
	void clusterStatus() throws Exception {
		String out = ping("-U", "rmi://127.0.0.1:" + ports[0]);
		assertTrue(out.contains("Zenvizo cluster zenvizo status:\n\tzenvizo port " + ports[3] + " running"), out);
	}

	@Test
	void downWhenNothingAnswersOrTheCredentialsAreWrong() throws Exception {
		// A port just found free has no listener, so the connection is refused and Ping must
		// report the server down.
		int closed = StandInBase.freePorts(1)[0];
		String out = ping("-U", "rmi://127.0.0.1:" + closed);
		assertFalse(alive[0]);
		assertTrue(out.contains("Zenvizo EJB server Zenvizo:zenvizo is down."), out);
		out = StdCapture.run(true, () -> ping("-U", "acp://127.0.0.1:" + ports[2], "-u", "admin", "-p", "wrong"));
		assertFalse(alive[0], out);
		// a protocol Ping has no way to ask is refused, not reported alive
		assertThrows(IllegalArgumentException.class, () -> ping("-U", "ftp://127.0.0.1:" + ports[0]));
	}

	@Test
	void anotherServerOnTheRegistryIsNotTheOneAskedFor() throws Exception {
		String out = ping("-U", "rmi://127.0.0.1:" + ports[0], "-n", "other");
		assertFalse(alive[0]);
		assertTrue(out.contains("WARNING: another Zenvizo server (Zenvizo:zenvizo v. 1.0-standin) is running"), out);
	}

	@Test
	void licenceIsRefused() throws Exception {
		String out = ping("-l");
		assertTrue(out.contains("License refused: no valid licence for Zenvizo:zenvizo"), out);
	}

	@Test
	void waitsForTheHttpPortToOpen() throws Exception {
		int port = StandInBase.freePorts(1)[0];
		// The listener opens only after 2 seconds and answers a single request with a bare HTTP
		// 200, so Ping must keep retrying within its -j 5 window.
		Thread later = new Thread(() -> {
			try {
				Thread.sleep(2000);
				try (ServerSocket s = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1")); Socket c = s.accept()) {
					c.getInputStream().read(new byte[100]);
					OutputStream o = c.getOutputStream();
					o.write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		later.start();
		String out = ping("-j", "5", "-U", "http://localhost:" + port);
		// The join has a time limit so that a stuck listener thread cannot hang the test.
		later.join(10000);
		assertTrue(alive[0], out);
		assertTrue(out.contains("HTTP Server is up and running"), out);
	}

	/** One accepted but silent connection must not shorten the later attempts' pause. */
	@Test
	void waitsTheWholeTimeAfterASilentConnection() throws Exception {
		// Port 0 picks a free port, and the socket is closed right after the first accept, so
		// later attempts are refused.
		ServerSocket s = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread once = new Thread(() -> {
			try (Socket c = s.accept()) {
				s.close();
				// Holding the accepted connection for 1.5 seconds without replying makes the first
				// attempt hang rather than fail at once.
				Thread.sleep(1500);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		once.start();
		long t = System.currentTimeMillis();
		String out = ping("-j", "3", "-U", "http://localhost:" + s.getLocalPort());
		long ms = System.currentTimeMillis() - t;
		once.join(5000);
		assertFalse(alive[0]);
		assertTrue(out.contains("HTTP Server is down at"), out);
		// The 2500 ms floor sits below the 3 seconds given to -j and checks that Ping kept waiting
		// after the silent connection ended.
		assertTrue(ms >= 2500, "waited only " + ms + " ms");
	}
}
