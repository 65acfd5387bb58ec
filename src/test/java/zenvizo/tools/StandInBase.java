package zenvizo.tools;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

/** Copies of stubs/base for a stand-in server, on free ports. */
class StandInBase {
	/** the ports of stubs/base/conf: rmi, http, acp, fail-over */
	static final int[] PORTS = {1099, 8180, 2099, 8181};

	/** Copies stubs/base/conf into dest/conf with ports[i] for PORTS[i], then each pair of replacements (text, by). */
	static File copy(File dest, int[] ports, String... replace) throws IOException {
		new File(dest, "conf").mkdirs();
		for (File f : new File("stubs/base/conf").listFiles()) {
			String text = Files.readString(f.toPath());
			for (int i = 0; i < ports.length; i++)
				text = text.replace(">" + PORTS[i] + "<", ">" + ports[i] + "<");
			for (int i = 0; i < replace.length; i += 2)
				text = text.replace(replace[i], replace[i + 1]);
			Files.writeString(new File(dest, "conf/" + f.getName()).toPath(), text);
		}
		return dest;
	}

	/** n free ports, all different */
	static int[] freePorts(int n) throws IOException {
		ServerSocket[] s = new ServerSocket[n];
		int[] ports = new int[n];
		try {
			for (int i = 0; i < n; i++) {
				s[i] = new ServerSocket(0);
				ports[i] = s[i].getLocalPort();
			}
		} finally {
			for (ServerSocket open : s)
				if (open != null)
					open.close();
		}
		return ports;
	}
}
