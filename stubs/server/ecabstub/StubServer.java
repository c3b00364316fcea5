/*
 * Each HTTP request becomes a Req, and dispatch tries the routes in the order they were
 * registered: the first whose pattern matches the whole path and whose method matches handles it,
 * so the register calls in the constructor and inside each area decide overlaps such as
 * ride/active before ride/{}. Each {} segment becomes a capture group whose text, URL-decoded,
 * lands in params. On an api route the driver is looked up by bearer token, and a miss gives 401
 * without trying later routes. The handler runs while holding the State monitor, so handlers run
 * one at a time. A path that matches only under other methods gives 405, any other path gives 404,
 * and an exception becomes a 500 JSON reply. The Pusher server starts after the HTTP one; with
 * port 0 both take free ports.
 */
package ecabstub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the ECAB backend: the REST API under /api/, in-memory state, and the control API
 * under /stub/ through which tests and tries play the other parties (admin, passengers, companies).
 * Each area's routes live in their own class and register here.
 */
public class StubServer {
    static final Gson GSON = new Gson();

    /** One HTTP request, with its path parameters and its body read as JSON, form or multipart. */
    public static class Req {
        public final String method;
        public final String path;
        public final Map<String, String> query = new HashMap<>();
        public final Map<String, String> fields = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        public final List<String> params = new ArrayList<>();
        public JsonObject json = new JsonObject();
        public Driver driver;
        final String auth;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            auth = ex.getRequestHeaders().getFirst("Authorization");
            parseForm(ex.getRequestURI().getRawQuery(), query);
            byte[] body = readAll(ex.getRequestBody());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/json") && body.length > 0) {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (e.isJsonObject()) json = e.getAsJsonObject();
            } else if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), fields);
            } else if (type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9));
            }
        }

        /** A value from the JSON body, the form or the multipart text parts. */
        public String str(String name) {
            if (json.has(name) && !json.get(name).isJsonNull()) return json.get(name).getAsString();
            return fields.get(name);
        }

        public double num(String name, double fallback) {
            String v = str(name);
            return v == null || v.isEmpty() ? fallback : Double.parseDouble(v);
        }

        public int param(int i) {
            return Integer.parseInt(params.get(i));
        }

        private void parseMultipart(byte[] body, String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String head = part.substring(0, split);
                String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (!name.find()) continue;
                if (head.contains("filename=")) {
                    files.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }
    }

    /** A reply: an HTTP status and a JSON body. */
    public static class Reply {
        final int status;
        final String body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body instanceof String ? (String) body : GSON.toJson(body);
        }
    }

    public interface Handler {
        Reply handle(Req req) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final boolean auth;
        final Handler handler;

        Route(String method, String path, boolean auth, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(path.replace("{}", "([^/]+)"));
            this.auth = auth;
            this.handler = handler;
        }
    }

    public final State state = new State();
    public final Pusher pusher = new Pusher();
    private final List<Route> routes = new ArrayList<>();
    private HttpServer http;

    public StubServer() {
        Drivers.register(this);
        Pusher.register(this);
        Directions.register(this);
        Rides.register(this);
        Companies.register(this);
        Auth.register(this);
        Wallets.register(this);
        Trips.register(this);
        Profiles.register(this);
        Documents.register(this);
    }

    /** A route of the REST API that needs a driver's bearer token. */
    public void api(String method, String path, Handler handler) {
        routes.add(new Route(method, "/api/" + path, true, handler));
    }

    /** A route that anyone may call: the open REST calls and the control API. */
    public void open(String method, String path, Handler handler) {
        routes.add(new Route(method, path, false, handler));
    }

    public static Reply ok(Object body) {
        return new Reply(200, body);
    }

    public static Reply error(int status, String message) {
        return new Reply(status, Map.of("success", false, "message", message));
    }

    /** Starts on the given port, 0 for a free one (and Pusher on a free one, else on ecab.stub.wsport); returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
        pusher.start(port == 0 ? 0 : Integer.getInteger("ecab.stub.wsport", 6001));
        return http.getAddress().getPort();
    }

    public int pusherPort() {
        return pusher.port();
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    public void stop() {
        http.stop(0);
        pusher.stop();
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = dispatch(new Req(ex));
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, "Server error: " + e);
        }
        byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply dispatch(Req req) throws Exception {
        boolean pathKnown = false;
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(req.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!r.method.equals(req.method)) continue;
            for (int i = 1; i <= m.groupCount(); i++) {
                req.params.add(URLDecoder.decode(m.group(i), StandardCharsets.UTF_8));
            }
            if (r.auth) {
                synchronized (state) {
                    req.driver = state.byToken(req.auth);
                }
                if (req.driver == null) return error(401, "Unauthenticated.");
            }
            synchronized (state) {
                return r.handler.handle(req);
            }
        }
        return error(pathKnown ? 405 : 404, "Not found: " + req.method + " " + req.path);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Runs the stand-in on its own, on the port of setting ecab.stub.port (default 8000). */
    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer();
        int port = server.start(Integer.getInteger("ecab.stub.port", 8000));
        System.out.println("ECAB stand-in server on http://127.0.0.1:" + port + "/api/ (control API under /stub/)");
        System.out.println("Pusher stand-in on ws://127.0.0.1:" + server.pusherPort() + " (key " + Pusher.KEY + ")");
    }
}
