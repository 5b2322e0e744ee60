// Stand-in for the update API server, which can't be had here: a small HTTP server on localhost
// that holds the bundle archives its caller hands it and answers ShoutemService's latest-version
// request with the newest one, serving each archive's bytes at the url it names.
package stub;

import com.google.common.hash.Hashing;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import hr.lanlelin.n206869555.update.UpdateManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class UpdateApiServer {

    private static class Bundle {
        final byte[] archive;
        final boolean critical;
        final Date modificationTime = new Date();

        Bundle(byte[] archive, boolean critical) {
            this.archive = archive;
            this.critical = critical;
        }
    }

    private final TreeMap<Long, Bundle> bundles = new TreeMap<>();

    private final HttpServer server;

    /** Starts the server on localhost at the given port (0 for any free one). */
    public UpdateApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/latest_version", this::latestVersion);
        server.createContext("/bundles/", this::archive);
        server.start();
    }

    public synchronized void add(long configurationId, byte[] archive, boolean critical) {
        bundles.put(configurationId, new Bundle(archive, critical));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void latestVersion(HttpExchange exchange) throws IOException {
        Map<String, String> query = new TreeMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            query.put(nameAndValue[0], nameAndValue.length > 1 ? nameAndValue[1] : "");
        }
        if (bundles.isEmpty() || !query.containsKey("apiVersion")) {
            send(exchange, 404, new byte[0]);
            return;
        }
        Map.Entry<Long, Bundle> newest = bundles.lastEntry();
        Bundle bundle = newest.getValue();
        SimpleDateFormat rfc822 = new SimpleDateFormat(UpdateManager.DATE_FORMAT_RFC_822, Locale.US);

        JsonObject json = new JsonObject();
        json.addProperty("configurationId", newest.getKey());
        json.addProperty("url", "http://localhost:" + getPort() + "/bundles/" + newest.getKey()
                + ".zip?version=" + query.get("apiVersion"));
        json.addProperty("hash", Hashing.sha256().hashBytes(bundle.archive).toString());
        json.addProperty("critical", bundle.critical);
        json.addProperty("modificationTime", rfc822.format(bundle.modificationTime));
        send(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void archive(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/bundles/".length());
        Bundle bundle = name.matches("\\d+\\.zip") ? bundles.get(Long.parseLong(name.replace(".zip", ""))) : null;
        if (bundle == null) {
            send(exchange, 404, new byte[0]);
        } else {
            send(exchange, 200, bundle.archive);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
