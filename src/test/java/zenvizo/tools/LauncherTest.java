/*
 * Runs Launcher.main with a shell script given by -c and the parameter start. It then polls the
 * open windows for up to 30 seconds (300 × 100 ms) until a visible JDialog holds a JOptionPane,
 * and checks that box and the argument the script received. A SecurityManager that allows
 * everything but throws on exit keeps a System.exit call from ending the test JVM, and it is
 * removed in finally.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {

	@TempDir
	File dir;

	@Test
	@SuppressWarnings("removal")
	void commandThatSucceedsShowsTheOperationBox() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		File script = new File(dir, "server.sh");
		// The script writes its first argument to a file named after itself plus ".arg", which is
		// read back at the end.
		Files.writeString(script.toPath(), "#!/bin/sh\necho \"$1\" > \"$0.arg\"\n");
		script.setExecutable(true);
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {}
			public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try {
			Launcher.main(new String[] { "-c", script.getPath(), "-p", "start" });
			JOptionPane box = null;
			for( int i = 0; i < 300 && box == null; i++ ) {
				Thread.sleep(100);
				for( Window w : Window.getWindows() )
					if( w.isVisible() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane )
						box = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
			}
			assertNotNull(box, "no message box");
			// getMessage is cast to String[], so the launcher must pass its message as an array
			// holding this one line.
			assertArrayEquals(new String[] { "Zenvizo is started" }, (String[]) box.getMessage());
			assertEquals(JOptionPane.INFORMATION_MESSAGE, box.getMessageType());
			assertEquals("start", Files.readString(new File(dir, "server.sh.arg").toPath()).trim());
			// Disposing every window keeps the dialog from outliving the test.
			for( Window w : Window.getWindows() )
				w.dispose();
		} finally {
			System.setSecurityManager(null);
		}
	}
}
