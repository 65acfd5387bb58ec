package zenvizo.install;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Runs a command (cmd[0], the other elements as its arguments). It has finished once the command
 * ended with status 0; a command that fails never finishes.
 */
public class ServerLauncher extends Thread {

	String[] cmd;
	boolean debug = false;
	volatile boolean finished = false;

	public ServerLauncher(String[] cmd) {
		this.cmd = cmd;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean hasFinished() {
		return finished;
	}

	public void run() {
		try {
			ProcessBuilder pb = new ProcessBuilder(cmd);
			pb.redirectErrorStream(true);
			Process p = pb.start();
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while( (line = in.readLine()) != null )
				if( debug )
					System.out.println(line);
			int status = p.waitFor();
			if( debug )
				System.out.println(cmd[0] + " ended with status " + status);
			finished = status == 0;
		} catch( Exception e ) {
			if( debug )
				e.printStackTrace();
		}
	}
}
