package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A child JVM: this JVM's java on a class path (null: the test's own), working in a folder, its standard error
 * merged into its output.
 */
class ChildJvm {
	/** what an ended child printed, and its exit value */
	record Ended(String out, int exit) {}

	private static ProcessBuilder java(File dir, String cp, String... args) {
		List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				cp == null ? System.getProperty("java.class.path") : cp));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
	}

	/** Starts a child on the test's class path printing into file out (one that is stopped later). */
	static Process start(File dir, File out, String... args) throws IOException {
		return java(dir, null, args).redirectOutput(out).start();
	}

	/** Runs a child with input as its standard input; asserts that it ends within the seconds. */
	static Ended run(File dir, String cp, String input, int seconds, String... args) throws Exception {
		File log = File.createTempFile("child", ".log");
		try {
			Process p = java(dir, cp, args).redirectOutput(log).start();
			try (OutputStream in = p.getOutputStream()) {
				in.write(input.getBytes());
			}
			assertTrue(p.waitFor(seconds, TimeUnit.SECONDS), "still running after " + seconds + " s: " + List.of(args));
			return new Ended(new String(Files.readAllBytes(log.toPath())), p.exitValue());
		} finally {
			log.delete();
		}
	}
}
