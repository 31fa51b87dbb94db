/*
 * The reply JSON holds only the fields shown here, far fewer than the real APIs return. Each start
 * opens a new loopback server on a free port, and the JVM-wide https handler follows the newest
 * one. handle splits the path into host and rest before choosing a reply.
 */
package org.amnezia.awg.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the release server (GET /repos/OWNER/REPO/releases/latest, and the release files)
 * and the WARP API servers (POST /api/warp) that the app calls over https. It runs on this machine
 * as plain http; https URLs are sent to it as http://127.0.0.1:PORT/HOST/PATH, so the host name
 * still tells which server was meant.
 */
public final class StandInServer {
    private static final String PORT_PROPERTY = "standin.port";
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> failingHosts = new HashSet<>();
    private int addresses;
    /** One folder per release, named by its tag, holding the release's files. */
    public File releases;

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server and sends the app's https URLs to it from now on. */
    public static StandInServer start(File releases) throws IOException {
        StandInServer standIn = new StandInServer();
        standIn.releases = releases;
        System.setProperty(PORT_PROPERTY, String.valueOf(standIn.server.getAddress().getPort()));
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", "127.0.0.1", Integer.getInteger(PORT_PROPERTY),
                            "/" + url.getHost() + url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // The factory can be set once per JVM; it reads the port of the newest server.
        }
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes the WARP API at this host fail, or answer again. */
    public synchronized void setFailing(String host, boolean failing) {
        if (failing) failingHosts.add(host);
        else failingHosts.remove(host);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/", 3);
        String host = path.length > 1 ? path[1] : "";
        String rest = "/" + (path.length > 2 ? path[2] : "");
        try {
            if (rest.equals("/api/warp") && "POST".equals(exchange.getRequestMethod())) {
                synchronized (this) {
                    if (failingHosts.contains(host)) {
                        reply(exchange, 503, "{\"success\": false, \"message\": \"unavailable\"}");
                    } else {
                        String config = Base64.getEncoder().encodeToString(warpConfig().getBytes(StandardCharsets.UTF_8));
                        reply(exchange, 200, "{\"success\": true, \"content\": {\"configBase64\": \"" + config + "\"}}");
                    }
                }
            } else if (rest.matches("/repos/[^/]+/[^/]+/releases/latest")) {
                File latest = latestRelease();
                if (latest == null) {
                    reply(exchange, 404, "{\"message\": \"Not Found\"}");
                } else {
                    StringBuilder assets = new StringBuilder();
                    for (File file : latest.listFiles()) {
                        if (assets.length() > 0) assets.append(", ");
                        assets.append("{\"name\": \"").append(file.getName()).append("\", \"browser_download_url\": \"https://")
                                .append(host).append("/files/").append(latest.getName()).append('/').append(file.getName()).append("\"}");
                    }
                    reply(exchange, 200, "{\"tag_name\": \"" + latest.getName() + "\", \"html_url\": \"https://" + host
                            + "/releases/" + latest.getName() + "\", \"assets\": [" + assets + "]}");
                }
            } else if (rest.startsWith("/files/") && releases != null && new File(releases, rest.substring(7)).isFile()) {
                byte[] body = Files.readAllBytes(new File(releases, rest.substring(7)).toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                reply(exchange, 404, "{\"message\": \"Not Found\"}");
            }
        } finally {
            exchange.close();
        }
    }

    private File latestRelease() {
        File[] tags = releases == null ? null : releases.listFiles(File::isDirectory);
        if (tags == null || tags.length == 0) return null;
        // Picks the highest tag by numeric comparison, unlike GitHub, whose latest release is the
        // most recent non-draft, non-prerelease one by creation date.
        return Arrays.stream(tags).max(Comparator.comparing(File::getName, StandInServer::compareVersions)).get();
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.replaceAll("[^0-9.]", "").split("\\.");
        String[] y = b.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0,
                    i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    private String key() {
        byte[] key = new byte[32];
        random.nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }

    /** A fresh config: new keys, the next address, random junk sizes and magic headers. */
    private String warpConfig() {
        int n = ++addresses;
        return "[Interface]\n"
                + "PrivateKey = " + key() + "\n"
                + "Address = 172.16." + (n / 250) + "." + (n % 250 + 2) + "/32\n"
                + "DNS = 1.1.1.1\n"
                + "MTU = 1280\n"
                + "JunkPacketCount = " + (1 + random.nextInt(10)) + "\n"
                + "JunkPacketMinSize = " + (10 + random.nextInt(40)) + "\n"
                + "JunkPacketMaxSize = " + (60 + random.nextInt(900)) + "\n"
                + "S1 = " + random.nextInt(100) + "\n"
                + "S2 = " + random.nextInt(100) + "\n"
                + "H1 = " + (1 + random.nextInt(Integer.MAX_VALUE)) + "\n"
                + "H2 = " + (1 + random.nextInt(Integer.MAX_VALUE)) + "\n"
                + "H3 = " + (1 + random.nextInt(Integer.MAX_VALUE)) + "\n"
                + "H4 = " + (1 + random.nextInt(Integer.MAX_VALUE)) + "\n\n"
                + "[Peer]\n"
                + "PublicKey = " + key() + "\n"
                + "AllowedIPs = 0.0.0.0/0, ::/0\n"
                + "Endpoint = 127.0.0.1:2408\n";
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
