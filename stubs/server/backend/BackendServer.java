// Backend stand-in: one small HTTP server on 127.0.0.1 answering the SDK's endpoints from the
// request and its in-memory state; fixed content comes from stubs/server/backend/data.json.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Routes "METHOD /path" to an endpoint; each group of endpoints registers itself (see
 * AreaEndpoints, FileEndpoints). Unknown paths get 404 with a JSON body.
 */
public class BackendServer {

    public static final int DEFAULT_PORT = 18080;
    /** Relative to the working directory (the project root). */
    public static final Path DATA_FILE = Paths.get("stubs/server/backend/data.json");

    private static final Gson GSON = new Gson();

    /** One endpoint: answers a request. */
    public interface Endpoint {
        Reply handle(Req req) throws IOException;
    }

    private final int port;
    private final Map<String, Endpoint> routes = new HashMap<>();
    private final Map<String, Endpoint> prefixRoutes = new HashMap<>();
    private HttpServer server;

    /** In-memory state shared by the endpoints. */
    final State state = new State();

    /** Set before the app starts: launch sessions then ask for an activation code and refuse every code. */
    public volatile boolean activation;

    public BackendServer() {
        this(DEFAULT_PORT);
    }

    public BackendServer(int port) {
        this.port = port;
        AreaEndpoints.register(this);
        FileEndpoints.register(this);
        ShieldEndpoints.register(this);
        CsEndpoints.register(this);
        UserEndpoints.register(this);
        SessionEndpoints.register(this);
        AccountEndpoints.register(this);
        LoginEndpoints.register(this);
        MenuEndpoints.register(this);
        BankEndpoints.register(this);
    }

    /** method "GET"/"POST", path without query, e.g. "/rest/area/list". */
    public void route(String method, String path, Endpoint endpoint) {
        routes.put(method + " " + path, endpoint);
    }

    /** Every path starting with prefix, e.g. "/files/". */
    public void routePrefix(String method, String prefix, Endpoint endpoint) {
        prefixRoutes.put(method + " " + prefix, endpoint);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
        System.err.println("backend> listening on http://127.0.0.1:" + port);
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The data file, read on each call so a run can edit it. */
    public JsonObject data() throws IOException {
        return JsonParser.parseString(Files.readString(DATA_FILE)).getAsJsonObject();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        Req req = null;
        try {
            req = new Req(exchange);
            Endpoint endpoint = find(req.method, req.path);
            reply = endpoint != null ? endpoint.handle(req)
                    : Reply.error(404, "not found: " + req.method + " " + req.path);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, "server error: " + e);
        }
        System.err.println("backend> " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                + " -> " + reply.status);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Endpoint find(String method, String path) {
        Endpoint endpoint = routes.get(method + " " + path);
        if (endpoint != null) {
            return endpoint;
        }
        for (Map.Entry<String, Endpoint> entry : prefixRoutes.entrySet()) {
            if ((method + " " + path).startsWith(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /** A request: method, path, query parameters, headers and body. */
    public static class Req {
        public final String method;
        public final String path;
        public final Map<String, String> query = new HashMap<>();
        public final byte[] body;
        private final HttpExchange exchange;

        Req(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The body as a JSON object; a body that is not one gives an empty object. */
        public JsonObject json() {
            try {
                JsonElement element = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }
    }

    /** An answer: status, content type and body. */
    public static class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int status, Object body) {
            String text = body instanceof JsonElement ? body.toString() : GSON.toJson(body);
            return new Reply(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        /** Non-2xx answer with {"code": status, "message": message}. */
        public static Reply error(int status, String message) {
            JsonObject body = new JsonObject();
            body.addProperty("code", status);
            body.addProperty("message", message);
            return json(status, body);
        }
    }
}
