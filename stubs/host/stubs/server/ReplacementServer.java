/*
 * Replacement for the maker's servers (test scope, stubs/): a small web server on 127.0.0.1 that
 * answers the app's URLs once the system property hypernet.server points AppUtils.serverUrl here.
 * It serves the cloud config (/cloudapi-1.0) and the server list (/serverlist-1.0) from the data
 * files in stubs/data/server, and answers IP info (/ipinfo-1.0) for the requester's address from
 * ip-table.json.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReplacementServer {
    private static final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private static ReplacementServer running;
    private final HttpServer server;

    private ReplacementServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on 127.0.0.1:port, or returns the one already running. */
    public static synchronized ReplacementServer start(int port) {
        if (running == null) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                server.createContext("/cloudapi-1.0", exchange -> answer(exchange, read("cloudapi-1.0.json")));
                server.createContext("/serverlist-1.0", exchange -> answer(exchange, read("servers.json")));
                server.createContext("/ipinfo-1.0", ReplacementServer::answerIpInfo);
                server.start();
                running = new ReplacementServer(server);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return running;
    }

    /** The next `times` requests for path get 503, as from a server that is failing. */
    public static void fail(String path, int times) {
        failures.put(path, times);
    }

    public void stop() {
        synchronized (ReplacementServer.class) {
            server.stop(0);
            if (running == this) {
                running = null;
            }
        }
    }

    private static void answerIpInfo(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        try {
            JSONObject info = new JSONObject(read("ip-table.json")).optJSONObject(address);
            answer(exchange, info == null ? null : info.put("query", address).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    // body null: 404.
    private static void answer(HttpExchange exchange, String body) throws IOException {
        int code = body == null ? 404 : 200;
        String path = exchange.getHttpContext().getPath();
        if (failures.getOrDefault(path, 0) > 0) {
            failures.merge(path, -1, Integer::sum);
            code = 503;
            body = null;
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String read(String name) throws IOException {
        try (InputStream in = ReplacementServer.class.getResourceAsStream("/server/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
