package zenvizo.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Runs a tool's main and returns what it printed on standard output (or standard error, or both).
 */
class StdCapture {
	interface Body { void run() throws Exception; }

	static String run(boolean err, Body body) throws Exception {
		return run(null, err, body);
	}

	/** the same with input (when not null) as standard input */
	static String run(String input, boolean err, Body body) throws Exception {
		return capture(input, !err, err, body);
	}

	/** standard output and error into one buffer, input (when not null) as standard input */
	static String runBoth(String input, Body body) throws Exception {
		return capture(input, true, true, body);
	}

	private static String capture(String input, boolean out, boolean err, Body body) throws Exception {
		InputStream oldIn = System.in;
		PrintStream oldOut = System.out, oldErr = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(buf, true);
		if (input != null) System.setIn(new ByteArrayInputStream(input.getBytes()));
		if (out) System.setOut(ps);
		if (err) System.setErr(ps);
		try {
			body.run();
		} finally {
			if (input != null) System.setIn(oldIn);
			if (out) System.setOut(oldOut);
			if (err) System.setErr(oldErr);
		}
		return buf.toString();
	}
}
