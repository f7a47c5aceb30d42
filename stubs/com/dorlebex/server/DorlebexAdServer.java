/*
 * Stands in for the ad server of the in-house SDK (com.dorlebex), which can't be reached here:
 * an HTTPS server on 127.0.0.1 that answers from the data files in stubs/dorlebex. In a file,
 * ${base} stands for the server's own address.
 *   GET /init?publisher_id=..&auth_token=..  the publisher's settings from init.json; 401 for an unknown id or token
 *   GET /content                            content.json
 *   GET /<name>.html                        the page file
 *   POST /event, GET any other path         accepted and recorded in hits()
 * start() makes this process trust the server's certificate (server.p12).
 */
package com.dorlebex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public final class DorlebexAdServer {

    private static final File DATA = new File("stubs/dorlebex");
    private static final char[] PASSWORD = "standin".toCharArray();

    private final HttpsServer server;
    private final String url;
    private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());

    private DorlebexAdServer(SSLContext ssl) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                throw new java.io.IOException(e);
            }
        });
        url = "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts on a free port; the SDK reaches it once dorlebex.server.url is set to getUrl(). */
    public static DorlebexAdServer start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DATA, "server.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        DorlebexAdServer adServer = new DorlebexAdServer(ssl);
        adServer.server.start();
        return adServer;
    }

    public String getUrl() {
        return url;
    }

    /** "METHOD path?query body" of every event and URL hit, in order; a copy, safe to iterate. */
    public List<String> hits() {
        synchronized (hits) {
            return new ArrayList<String>(hits);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        Map<String, String> query = parseQuery(rawQuery);
        int status = 200;
        String type = "application/json";
        String body;
        if (path.equals("/init")) {
            JSONObject publisher = new JSONObject(read("init.json")).getJSONObject("publishers").optJSONObject(String.valueOf(query.get("publisher_id")));
            if (publisher != null && publisher.getString("token").equals(query.get("auth_token"))) {
                body = new JSONObject().put("status", "ok").put("app_id", publisher.getString("app_id"))
                        .put("settings", publisher.getJSONObject("settings")).toString();
            } else {
                status = 401;
                body = new JSONObject().put("status", "error").put("message", "Unknown publisher id or token").toString();
            }
        } else if (path.equals("/content")) {
            body = read("content.json");
        } else if (path.endsWith(".html") && new File(DATA, path.substring(1)).isFile()) {
            type = "text/html";
            body = read(path.substring(1));
        } else {
            ByteArrayOutputStream requestBody = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(requestBody);
            hits.add(exchange.getRequestMethod() + " " + path + (rawQuery != null ? "?" + rawQuery : "") + " " + requestBody.toString("UTF-8"));
            body = "";
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String read(String name) throws java.io.IOException {
        return new String(Files.readAllBytes(new File(DATA, name).toPath()), "UTF-8").replace("${base}", url);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws java.io.IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }
}
