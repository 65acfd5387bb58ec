/*
 * Runs TcpTransFile.main twice against a TCP peer inside the test: once with the reply printed to
 * standard output, once with it written to a file with -o. The peer thread accepts two connections
 * and reads each message up to a carriage return. It answers ACK plus the message only if the text
 * before that return ended with 0x1C, and NAK otherwise, so the assertions prove the tool sends
 * that trailer.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TcpTransFileTest {

	@Test
	void sendsWithTrailerAndPrintsOrWritesReply(@TempDir Path dir) throws Exception {
		Path msg = Files.writeString(dir.resolve("msg.txt"), "MSH|demo");
		Path reply = dir.resolve("reply.txt");
		// A backlog of 2 covers the two runs; bound to loopback only.
		try (ServerSocket ss = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
			// The 10 s accept timeout stops the peer thread from waiting forever when a run never
			// connects.
			ss.setSoTimeout(10000);
			Thread peer = new Thread(() -> {
				for (int n = 0; n < 2; n++) {
					try (Socket s = ss.accept()) {
						s.setSoTimeout(10000);
						InputStream in = s.getInputStream();
						ByteArrayOutputStream got = new ByteArrayOutputStream();
						int c;
						while ((c = in.read()) != -1 && c != 0x0d) got.write(c);
						String m = got.toString();
						s.getOutputStream().write((c == 0x0d && m.endsWith("\u001c") ? "ACK " + m.substring(0, m.length() - 1) : "NAK").getBytes());
					} catch (Exception e) {
						// Any failure, an accept timeout included, ends the thread quietly; the
						// main thread's assertions then report the problem.
						return;
					}
				}
			});
			peer.start();
			String port = String.valueOf(ss.getLocalPort());
			String out = StdCapture.run(false, () -> TcpTransFile.main(new String[] { "-f", msg.toString(), "-h", "127.0.0.1", "-p", port }));
			assertEquals("ACK MSH|demo", out.trim());
			TcpTransFile.main(new String[] { "-f", msg.toString(), "-h", "127.0.0.1", "-p", port, "-o", reply.toString() });
			assertEquals("ACK MSH|demo", Files.readString(reply));
			// The join is bounded, so a stuck peer cannot hang the test.
			peer.join(10000);
		}
	}
}
