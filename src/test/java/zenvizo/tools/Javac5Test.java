/*
 * Checks Javac5 against a real compile in a temporary tree and against canned compiler output. The
 * class path set before the final setSourcePath(null) must still resolve p.Lib. The second test
 * writes straight into the out stream and then calls parseOutput, which turns the text into parsed
 * files, written files and errors.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Javac5Test {

	@Test
	void classPathKeptAcrossOptionRemoval(@TempDir Path dir) throws Exception {
		Path lib = Files.createDirectories(dir.resolve("lib/p"));
		Files.writeString(lib.resolve("Lib.java"), "package p; public class Lib { public static int one() { return 1; } }");
		Path out = Files.createDirectories(dir.resolve("out"));
		Path good = Files.writeString(dir.resolve("Good.java"), "public class Good { int x = p.Lib.one(); }");
		Path bad = dir.resolve("Bad.java");
		// Sources are read as ISO-8859-1.
		Files.write(bad, "public class Bad { int x = p.Lib.one() + caf\u00e9; }".getBytes(StandardCharsets.ISO_8859_1));

		// The setters run in this order so that setSourcePath(null) comes last; Good.java
		// compiling shows the class path survived it.
		Javac5 javac = new Javac5(false, false);
		javac.setClassPath(dir.resolve("lib").toString());
		javac.setSourcePath(dir.toString());
		javac.setDestinationPath(out.toString());
		javac.setSourcePath(null);

		assertTrue(javac.compile(good.toString()), String.join("\n", javac.getErrors()));
		assertTrue(Files.exists(out.resolve("Good.class")));
		assertEquals(0, javac.getErrors().length);

		// Bad.java fails only on the undeclared name, so no error may mention package p, which
		// would mean the class path was dropped.
		assertFalse(javac.compile(bad.toString()));
		String errors = String.join("\n", javac.getErrors());
		assertTrue(errors.startsWith("Error: ") && errors.contains("cannot find symbol"), errors);
		assertFalse(errors.contains("package p"), errors);
		// The name check runs only when the default charset can encode é; otherwise the message
		// text cannot hold that character.
		if (Charset.defaultCharset().newEncoder().canEncode('\u00e9')) {
			assertTrue(errors.contains("caf\u00e9"), errors);
		}
	}

	@Test
	void emptyOutputLineIsKept() throws Exception {
		Javac5 javac = new Javac5();
		// The expected lists show the "parsing started" marker stripped to " A.java" with its
		// leading blank, and the empty line kept as its own "Error: " entry.
		javac.out.write("[parsing started A.java]\nA.java:1: error: x\n\n[wrote A.class]\n".getBytes());
		javac.parseOutput();
		assertEquals("[ A.java]", javac.getParsedFiles().toString());
		assertEquals("[wrote A.class]", javac.getWroteFiles().toString());
		assertEquals("Error: A.java:1: error: x|Error: ", String.join("|", javac.getErrors()));
	}
}
