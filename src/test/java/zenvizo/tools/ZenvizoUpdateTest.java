/*
 * Runs ZenvizoUpdate.main against a throwaway home folder, which is set as the zenvizo.home system
 * property before each test. Each test seeds old jars in lib and repository, feeds text on stdin,
 * then reads back the files and the captured output. The checks cover which jars come in from a
 * zip or a depot folder, and whether the server was stopped through bin/zenvizo.sh.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZenvizoUpdateTest {

	@TempDir
	File home;
	/**
	 * Marker file that the fake server script writes its first argument into; if it exists, the
	 * tool ran the script.
	 */
	File stopped;

	@BeforeEach
	void makeHome() throws Exception {
		System.setProperty("zenvizo.home", home.getPath());
		write("lib/zenvizo-a.jar", "old a");
		write("lib/boot.jar", "old boot");
		write("lib/other.jar", "other");
		write("repository/zenvizo-b.jar", "old b");
		stopped = new File(home, "stopped");
		// The script prints "server <arg>" and saves the argument in stopped, so a stop call
		// yields both the output line and the file content the tests check.
		write("bin/zenvizo.sh", "#!/bin/sh\necho \"server $1\"; echo \"$1\" > " + stopped.getPath() + "\n");
		new File(home, "bin/zenvizo.sh").setExecutable(true);
	}

	void write(String path, String content) throws Exception {
		File f = new File(home, path);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), content);
	}

	String read(String path) throws Exception {
		return Files.readString(new File(home, path).toPath());
	}

	String run(String stdin, String... args) throws Exception {
		return StdCapture.run(stdin, false, () -> ZenvizoUpdate.main(args));
	}

	@Test
	void zipReplacesTheJarsAfterStoppingTheServer() throws Exception {
		File zip = new File(home, "update.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			// The entry folders differ from the target folders. The assertions below show that
			// replacement goes by file name into wherever the old jar lives, lib or repository,
			// and that other.jar keeps its content although the zip carries one.
			for (String name : new String[] { "dist/lib/zenvizo-a.jar", "boot.jar", "dist/repo/zenvizo-b.jar", "other.jar" }) {
				z.putNextEntry(new ZipEntry(name));
				z.write(("new " + name).getBytes());
			}
		}
		String out = run("", "-z", zip.getPath(), "-f");
		assertTrue(out.contains("server stop"), out);
		assertEquals("stop", read("stopped").trim());
		assertEquals("new dist/lib/zenvizo-a.jar", read("lib/zenvizo-a.jar"));
		assertEquals("new boot.jar", read("lib/boot.jar"));
		assertEquals("new dist/repo/zenvizo-b.jar", read("repository/zenvizo-b.jar"));
		assertEquals("other", read("lib/other.jar"));
		// list() gives null for a folder that does not exist, so this passes only when tmp exists
		// and is empty.
		assertArrayEquals(new String[0], new File(home, "tmp").list(), "the scratch folder is removed");
	}

	@Test
	void depotWithListAndNoStop() throws Exception {
		write("depot/zenvizo-a.jar", "depot a");
		write("depot/zenvizo-b.jar", "depot b");
		// -l narrows the update to zenvizo-b.jar, so zenvizo-a.jar keeps "old a"; "y" answers the
		// prompt, and -ns keeps the script from being run.
		String out = run("y\n", "-d", new File(home, "depot").getPath(), "-l", "zenvizo-b.jar", "-ns");
		assertTrue(out.contains("Continue [y/N] ?"), out);
		assertFalse(stopped.exists(), "-ns must not stop the server");
		assertFalse(out.contains("will be stopped") || out.contains("Stopping server"), out);
		assertEquals("old a", read("lib/zenvizo-a.jar"));
		assertEquals("depot b", read("repository/zenvizo-b.jar"));
	}

	@Test
	void abortAndInvalidInput() throws Exception {
		write("depot/zenvizo-a.jar", "depot a");
		String out = run("n\n", "-d", new File(home, "depot").getPath());
		assertTrue(out.contains("update aborted"), out);
		assertEquals("old a", read("lib/zenvizo-a.jar"));
		out = run("", "-z", new File(home, "missing.zip").getPath(), "-f");
		assertTrue(out.contains("invalid zip file"), out);
		out = run("", "-d", new File(home, "nodepot").getPath(), "-f");
		assertTrue(out.contains("invalid depot directory"), out);
		// None of the three runs reached the script: the abort and both invalid sources end before
		// any stop.
		assertFalse(stopped.exists());
	}
}
