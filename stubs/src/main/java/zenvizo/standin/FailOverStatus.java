/*
 * Stands in for the application server's fail-over status page: when server.xml names a
 * fail-over config that is auto-enabled and lists this server, GET /status on that server's port
 * (basic auth with a user of principals.xml) lists each server of the cluster with its state.
 */
package zenvizo.standin;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import zenvizo.server.deploy.runtime.FailOverConfig;
import zenvizo.server.deploy.runtime.FailoverServer;
import zenvizo.util.FileUtility;

public class FailOverStatus {

    /**
     * Opens the status page and returns its HTTP server, or null when there is none to open.
     */
    public static HttpServer start(final StandInServer server) throws Exception {
        String path = server.getConf().getFailOverConfig();
        File f = path == null ? null : StandInServer.resolve(server.getBase(), path);
        if (f == null || !f.exists()) {
            return null;
        }
        final FailOverConfig config = (FailOverConfig) FileUtility.ReadFromXml(f, new FailOverConfig());
        FailoverServer me = null;
        for (int i = 0; i < config.getServer().length; i++) {
            if (config.getServer()[i].getName().equals(server.getConf().getName())) {
                me = config.getServer()[i];
            }
        }
        if (!config.getAutoEnable() || me == null) {
            return null;
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(StandInServer.LOOPBACK, me.getPort()), 0);
        http.createContext("/status", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                status(ex, server, config);
            }
        }).setAuthenticator(new BasicAuthenticator("zenvizo") {
            public boolean checkCredentials(String user, String password) {
                try {
                    server.checkUser(user, password);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        http.start();
        return http;
    }

    /** One line a server: its name, port and state (this one running, the others probed). */
    static void status(HttpExchange ex, StandInServer server, FailOverConfig config) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < config.getServer().length; i++) {
            FailoverServer s = config.getServer()[i];
            String state;
            if (s.getName().equals(server.getConf().getName())) {
                state = "running (this server)";
            } else {
                try {
                    Socket probe = new Socket();
                    try {
                        probe.connect(new InetSocketAddress(StandInServer.LOOPBACK, s.getPort()), 500);
                    } finally {
                        probe.close();
                    }
                    state = "running";
                } catch (IOException e) {
                    state = "down";
                }
            }
            sb.append(s.getName()).append(" port ").append(s.getPort()).append(' ').append(state).append('\n');
        }
        byte[] body = sb.toString().getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
