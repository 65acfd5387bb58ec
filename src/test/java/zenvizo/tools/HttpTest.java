/*
 * Tests Http and JakartaManager against a JDK HttpServer on a loopback port chosen by the system,
 * asking basic auth tom/cat on every path. answer replies 200 with a body built from the request:
 * a POST gets "got " plus its body, /manager/list an OK line and one application line, any other
 * /manager/ path a FAIL line naming the URI, and anything else "hello " plus the URI. Tests check
 * files, standard output and the exceptions JakartaManager throws on FAIL replies.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Http and JakartaManager against a loopback server that asks for basic auth (tom/cat).
 */
class HttpTest {
	static HttpServer server;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The authenticator on the root context covers every path, so a request without tom/cat
		// never reaches answer.
		server.createContext("/", HttpTest::answer).setAuthenticator(new BasicAuthenticator("test") {
			public boolean checkCredentials(String user, String pass) {
				return "tom".equals(user) && "cat".equals(pass);
			}
		});
		server.start();
		// Built from the port actually bound, since 0 was asked for.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	static void answer(HttpExchange ex) throws java.io.IOException {
		String uri = ex.getRequestURI().toString();
		String body;
		if ("POST".equals(ex.getRequestMethod())) {
			body = "got " + new String(ex.getRequestBody().readAllBytes());
		} else if (uri.startsWith("/manager/list")) {
			body = "OK - Listed applications for virtual host localhost\n/demo:running:0:demo\n";
		} else if (uri.startsWith("/manager/")) {
			body = "FAIL - Unknown command " + uri + "\n";
		} else {
			body = "hello " + uri;
		}
		byte[] b = body.getBytes();
		// The exact body length is sent as the content length.
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	@Test
	void getIntoFileAndPostFile(@TempDir Path dir) throws Exception {
		File got = dir.resolve("a.txt").toFile();
		Http.main(new String[] { "-U", base + "/docs/a.txt", "-u", "tom", "-p", "cat", "-o", got.getPath() });
		assertEquals("hello /docs/a.txt", Files.readString(got.toPath()));

		Path body = Files.writeString(dir.resolve("body.txt"), "name=demo");
		// -f posts the file's content and -o - prints the reply; exact equality means nothing else
		// is printed.
		String out = StdCapture.run(false, () -> Http.main(new String[] { "-U", base + "/upload", "-u", "tom", "-p", "cat",
				"-f", body.toString(), "-o", "-" }));
		assertEquals("got name=demo", out);

		// a URL that names no file, without -o, goes to standard output
		out = StdCapture.run("", false, () -> Http.main(new String[] { "-U", base + "/", "-u", "tom", "-p", "cat" }));
		assertEquals("hello /", out);
	}

	@Test
	void managerCommand() throws Exception {
		String out = StdCapture.run(false, () -> JakartaManager.main(new String[] { "-U", base + "/manager", "-u", "tom", "-p", "cat",
				"-c", "list" }));
		assertTrue(out.contains("/demo:running:0:demo"), out);
		// The list reply must come back without its OK status line.
		assertFalse(out.contains("OK - "), out);

		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> JakartaManager.main(new String[] { "-U",
				base + "/manager", "-u", "tom", "-p", "cat", "-c", "reload", "-n", "/demo" }));
		// The FAIL line becomes the exception's message; it shows -c reload maps to
		// /manager/reload and -n /demo to path=/demo.
		assertEquals("FAIL - Unknown command /manager/reload?path=/demo", e.getMessage());
		e = assertThrows(IllegalArgumentException.class, () -> JakartaManager.main(new String[] { "-U", base + "/manager", "-u", "tom",
				"-p", "cat", "-c", "deploy", "-w", "file:/tmp/new.war" }));
		assertEquals("FAIL - Unknown command /manager/deploy?war=file:/tmp/new.war", e.getMessage());
	}
}
