/*
 * Stand-in for the mediation SDK's remote settings server. GET /<managerId> answers the config JSON
 * of stubs/settings/<managerId>.json with the caller's address as userIP, as the real server tells
 * the client its IP, and 404 for an unknown manager ID. It listens on the loopback
 * address; point the SDK at it with the system property cas.settings.url = getUrl().
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class SettingsServer {
    private final HttpServer server;
    private final File dataDir;

    /** Port 0 takes a free ephemeral port. */
    public SettingsServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public SettingsServer() throws IOException {
        this(0, new File("stubs/settings"));
    }

    public String getUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String managerId = exchange.getRequestURI().getPath().substring(1);
        File file = new File(dataDir, managerId + ".json");
        int code = 404;
        byte[] body = ("Unknown manager ID: " + managerId).getBytes(StandardCharsets.UTF_8);
        if (managerId.matches("[\\w.-]+") && file.isFile()) {
            code = 200;
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            String userIp = exchange.getRemoteAddress().getAddress().getHostAddress();
            body = json.replaceFirst("\\{", "{\"userIP\": \"" + userIp + "\", ").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        SettingsServer server = new SettingsServer(port, new File(args.length > 1 ? args[1] : "stubs/settings"));
        System.out.println("Settings server on " + server.getUrl() + " (-Dcas.settings.url=" + server.getUrl() + ")");
    }
}
