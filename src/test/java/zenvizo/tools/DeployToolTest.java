/*
 * Tests DeployTool's command line against one StandInServer, started before all tests on three
 * free ports over a copy of StandInBase in the shared temp folder. Most calls go through deploy,
 * which runs DeployTool.main in this JVM with the RMI URL and admin credentials put in front;
 * child runs it in a separate JVM where a fixed working folder matters. Every test talks to the
 * same server and base, so what one deploys or edits stays there for the tests run after it.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvizo.standin.StandInServer;

class DeployToolTest {

    /**
     * One folder for the whole class: it holds the server base, the second base, the backup folder
     * and every file the tests write.
     */
    @TempDir
    static Path dir;
    static StandInServer server;
    /**
     * Index 0 serves RMI, 1 HTTP and 2 ACP, as the URLs built in rmi and acpOverTcpAndHttp show.
     */
    static int[] ports;
    static String rmi;

    @BeforeAll
    static void start() throws Exception {
        // The ports go to StandInBase.copy along with the target folder, and every URL below
        // reaches the server on them.
        ports = StandInBase.freePorts(3);
        server = StandInServer.start(StandInBase.copy(dir.resolve("base").toFile(), ports));
        rmi = "rmi://127.0.0.1:" + ports[0];
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** Runs DeployTool.main with input as standard input; returns standard output and error. */
    static String run(String input, String... args) throws Exception {
        return StdCapture.runBoth(input, () -> DeployTool.main(args));
    }

    /**
     * Puts the six fixed arguments first and the caller's after them: deploy("-o", "get") runs
     * main with eight arguments.
     */
    static String deploy(String... args) throws Exception {
        String[] all = new String[args.length + 6];
        System.arraycopy(new String[] {"-U", rmi, "-u", "admin", "-p", "admin"}, 0, all, 0, 6);
        System.arraycopy(args, 0, all, 6, args.length);
        return run("", all);
    }

    static String file(String name) {
        return dir.resolve(name).toString();
    }

    static String read(String name) throws Exception {
        return Files.readString(Path.of(file(name)));
    }

    /**
     * Writes a zip of one entry holding "<application/>"; with sound false that entry is only the
     * manifest, so DeployTool finds no META-INF/application.xml and asks before deploying.
     */
    static File ear(String name, boolean sound) throws Exception {
        File f = new File(file(name));
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f))) {
            zos.putNextEntry(new ZipEntry(sound ? "META-INF/application.xml" : "META-INF/MANIFEST.MF"));
            zos.write("<application/>".getBytes());
        }
        return f;
    }

    @Test
    void getEditPutEachConfig() throws Exception {
        // Each row is a target, a text its fetched configuration must hold, and the text that
        // replaces it.
        String[][] edits = {{"S", "Zenvizo<", "Tested<"}, {"P", ">guest<", ">visitor<"}, {"R", "jdbc/default", "jdbc/tested"},
            {"L", "zenvizo.lic", "tested.lic"}, {"JMS", "inbox", "outbox"}, {"SCH", ">3<", ">5<"}, {"FO", ">8181<", ">8282<"}};
        // Per target: get into a file, check the expected text, edit it, put the file back, then
        // get without -f, which prints to standard output, and look for the new text.
        for (String[] e : edits) {
            String f = file(e[0] + ".xml");
            deploy("-o", "get", "-t", e[0], "-f", f);
            String xml = read(e[0] + ".xml");
            assertTrue(xml.contains(e[1]), e[0] + ": " + xml);
            Files.writeString(Path.of(f), xml.replace(e[1], e[2]));
            deploy("-o", "put", "-t", e[0], "-f", f);
            assertTrue(deploy("-o", "get", "-t", e[0]).contains(e[2]), e[0]);
        }
        // one principal by name
        deploy("-o", "get", "-t", "P", "-n", "visitor", "-f", file("one.xml"));
        String one = read("one.xml");
        // Getting one principal by name must leave the admin principal out of the file.
        assertFalse(one.contains("admin"), one);
        Files.writeString(Path.of(file("one.xml")), one.replace("<password>visitor<", "<password>changed<"));
        // The put must print a run of exactly 32 lowercase hex digits standing between word
        // boundaries.
        assertTrue(deploy("-o", "put", "-t", "P", "-n", "visitor", "-f", file("one.xml")).matches("(?s).*\\b[0-9a-f]{32}\\b.*"));
        String all = deploy("-o", "get", "-t", "P");
        // The full list afterwards shows both the plain new password and an encrypted-password
        // element.
        assertTrue(all.contains("<password>changed</password>") && all.contains("<encrypted-password>"), all);
        assertTrue(deploy("-o", "get", "-t", "M").contains("zenvizo/server/system"));
    }

    @Test
    void applicationsAndLibraries() throws Exception {
        ear("shop.ear", true);
        deploy("-o", "put", "-t", "A", "-a", file("shop.ear"));
        assertTrue(deploy("-o", "get", "-t", "M").contains("<name>shop</name>"));
        // Fetching the deployed application back must give the very bytes that were put.
        deploy("-o", "get", "-t", "A", "-n", "shop", "-a", file("back.ear"));
        assertArrayEquals(Files.readAllBytes(Path.of(file("shop.ear"))), Files.readAllBytes(Path.of(file("back.ear"))));
        deploy("-o", "delete", "-t", "A", "-n", "shop");
        assertFalse(deploy("-o", "get", "-t", "M").contains("<name>shop</name>"));
        // Once deleted, a get by name prints that the application is not deployed.
        assertTrue(deploy("-o", "get", "-t", "A", "-n", "shop", "-a", file("none.ear")).contains("is not deployed"));

        ear("bad.ear", false);
        // Without -u and -p, and answering n to the prompt, the unsound archive must not reach
        // apps.
        String out = run("n\n", "-U", rmi, "-o", "put", "-t", "A", "-a", file("bad.ear"));
        assertTrue(out.contains("META-INF/application.xml is missing") && out.contains("Do you want to proceed anyway (y/N) ?"), out);
        assertFalse(new File(server.getBase(), "apps/bad.ear").exists());
        // -F skips the question, so the same archive is deployed.
        out = deploy("-o", "put", "-t", "A", "-a", file("bad.ear"), "-F");
        assertFalse(out.contains("proceed anyway"), out);
        assertTrue(new File(server.getBase(), "apps/bad.ear").exists());

        ear("util.jar", true);
        deploy("-o", "put", "-t", "LIB", "-a", file("util.jar"));
        assertTrue(deploy("-o", "list", "-t", "LIB").contains("util.jar\n"));
    }

    @Test
    void transactionAppliesItsStepsAtTheEnd() throws Exception {
        deploy("-o", "get", "-t", "L", "-f", file("tx.xml"));
        // The pattern replaces whatever license file the fetched configuration names.
        Files.writeString(Path.of(file("tx.xml")), read("tx.xml").replaceAll("<license-file>[^<]*<", "<license-file>tx.lic<"));
        ear("txapp.ear", true);
        // Two steps, each ended by -T, in one call; the output reports both puts, and the second
        // get confirms the license edit reached the server.
        String out = deploy("-o", "put", "-t", "L", "-f", file("tx.xml"), "-T", "-t", "A", "-a", file("txapp.ear"), "-T");
        assertTrue(out.contains("put conf/license.xml = ") && out.contains("put application txapp = apps" + File.separator + "txapp.ear"), out);
        assertTrue(deploy("-o", "get", "-t", "L").contains("tx.lic"));
    }

    @Test
    void allGetThenPutIntoAFreshBase() throws Exception {
        ear("keep.ear", true);
        deploy("-o", "put", "-t", "A", "-a", file("keep.ear"));
        File work = dir.resolve("backup").toFile();
        work.mkdirs();
        // With -t all, get writes every configuration and application into the child's working
        // folder under fixed names.
        child(work, "-U", rmi, "-t", "all", "-o", "get");
        assertTrue(new File(work, "keep.ear").exists() && new File(work, "fail-over.xml").exists());

        // A second server on its own ports and base receives the backup.
        int[] p = StandInBase.freePorts(3);
        StandInServer fresh = StandInServer.start(StandInBase.copy(dir.resolve("fresh").toFile(), p));
        try {
            String out = child(work, "-U", "rmi://127.0.0.1:" + p[0], "-t", "all", "-o", "put");
            assertTrue(out.contains("put application keep = "), out);
            // After put of everything, both bases hold the same resources configuration, edits
            // made earlier by other tests included.
            assertEquals(Files.readString(server.getBase().toPath().resolve("conf/resources.xml")),
                Files.readString(fresh.getBase().toPath().resolve("conf/resources.xml")));
            assertTrue(new File(fresh.getBase(), "apps/keep.ear").exists());
        } finally {
            fresh.stop();
        }
    }

    /** DeployTool in a child JVM working in dir (-t all uses fixed file names there). */
    static String child(File dir, String... args) throws Exception {
        // The class to run comes first, then its arguments; ChildJvm uses the test's class path,
        // empty input and a 60 second limit, and only the printed output is returned.
        List<String> a = new ArrayList<>(List.of("zenvizo.tools.DeployTool"));
        a.addAll(Arrays.asList(args));
        return ChildJvm.run(dir, null, "", 60, a.toArray(new String[0])).out();
    }

    @Test
    void acpOverTcpAndHttp() throws Exception {
        // The same get must succeed over ACP on ports[2] and over HTTP on ports[1].
        for (String url : new String[] {"acp://127.0.0.1:" + ports[2], "http://127.0.0.1:" + ports[1]}) {
            assertTrue(run("", "-U", url, "-u", "admin", "-p", "admin", "-o", "get", "-t", "S").contains("<zenvizo-server>"), url);
        }
        String out = run("", "-U", "acp://127.0.0.1:" + ports[2], "-u", "admin", "-p", "wrong", "-o", "get", "-t", "S");
        assertTrue(out.contains("invalid user or password") && !out.contains("<zenvizo-server>"), out);
    }

    @Test
    void unknownOperationOrTargetPrintsHelp() throws Exception {
        for (String[] args : new String[][] {{"-o", "fetch", "-t", "S"}, {"-o", "get", "-t", "X"}}) {
            // The output captured while main throws IllegalArgumentException is checked for the
            // help text.
            String err = StdCapture.run(true, () -> assertThrows(IllegalArgumentException.class, () -> DeployTool.main(args)));
            // The index picks the unknown word: for {"-o","fetch",...} args[1] is not get, giving
            // "Help:fetch"; for {"-o","get","-t","X"} it is 1+2=3, giving "Help:X".
            assertTrue(err.startsWith("Help:" + args[1 + (args[1].equals("get") ? 2 : 0)]), err);
        }
    }
}
