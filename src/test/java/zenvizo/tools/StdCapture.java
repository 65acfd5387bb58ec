package zenvizo.tools;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Runs a tool's main and returns what it printed on standard output (or standard error).
 */
class StdCapture {
	interface Body { void run() throws Exception; }

	static String run(boolean err, Body body) throws Exception {
		PrintStream old = err ? System.err : System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(buf, true);
		if (err) System.setErr(ps); else System.setOut(ps);
		try {
			body.run();
		} finally {
			if (err) System.setErr(old); else System.setOut(old);
		}
		return buf.toString();
	}
}
