// Stand-in for the survey server the app talks to (<base URL>api/mobile/login|layer|post):
// users and layers are read from JSON files in a data folder, posted surveys are appended to one.
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small HTTP survey server on 127.0.0.1. Data folder layout: {@code users.json} (array of
 * {"username","password"}), {@code <layer>.json} for each layer the app asks for (array of items),
 * {@code surveys.json} (array of the surveys posted so far, created on the first post).
 */
public class SurveyServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final File dataDir;
    /** Tokens handed out by login, each mapped to its user name. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    private record Reply(int status, JsonNode body) { }

    private SurveyServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /**
     * Starts a server on 127.0.0.1.
     *
     * @param port     the port, 0 for any free one
     * @param dataDir  the data folder
     * @return the running server
     * @throws IOException when the port can't be bound
     */
    public static SurveyServer start(int port, File dataDir) throws IOException {
        return new SurveyServer(port, dataDir);
    }

    /** @return the port the server listens on */
    public int getPort() {
        return http.getAddress().getPort();
    }

    /** @return the base URL to give the app, e.g. {@code http://127.0.0.1:8080/} */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** Stops the server at once. */
    public void stop() {
        http.stop(0);
    }

    /**
     * Runs the server until the process is killed.
     *
     * @param args  port and data folder
     * @throws Exception when the server can't start
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: SurveyServer <port> <dataDir>");
            System.exit(2);
        }
        SurveyServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Survey server on " + s.getBaseUrl() + " with data in " + s.dataDir.getAbsolutePath());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        Reply r;
        try {
            if (path.endsWith("login")) r = login(ex);
            else if (!authorized(ex)) r = fail(401);
            else r = path.endsWith("layer") ? layer(ex) : post(ex);
        } catch (Exception e) {
            e.printStackTrace();
            r = fail(500);
        }
        byte[] out = MAPPER.writeValueAsBytes(r.body());
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(r.status(), out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        System.out.println(method + " " + ex.getRequestURI() + " " + r.status());
    }

    private Reply login(HttpExchange ex) throws IOException {
        JsonNode req = MAPPER.readTree(ex.getRequestBody());
        String user = req.path("username").asText(), pass = req.path("password").asText();
        for (JsonNode u : MAPPER.readTree(new File(dataDir, "users.json"))) {
            if (u.path("username").asText().equals(user) && u.path("password").asText().equals(pass)) {
                String token = HexFormat.of().formatHex(bytes(16));
                tokens.put(token, user);
                return ok(MAPPER.createObjectNode().put("token", token));
            }
        }
        return fail(401);
    }

    private Reply layer(HttpExchange ex) throws IOException {
        File f = new File(dataDir, query(ex, "layer") + ".json");
        JsonNode items = f.exists() ? MAPPER.readTree(f) : MAPPER.createArrayNode();
        return ok(MAPPER.createObjectNode().set("items", items));
    }

    private Reply post(HttpExchange ex) throws IOException {
        JsonNode surveys = MAPPER.readTree(ex.getRequestBody());
        synchronized (this) {
            File f = new File(dataDir, "surveys.json");
            ArrayNode all = f.exists() ? (ArrayNode) MAPPER.readTree(f) : MAPPER.createArrayNode();
            all.addAll((ArrayNode) surveys);
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(f, all);
        }
        return ok(null);
    }

    /** True when the Basic credentials are a user name and a token handed out to that user. */
    private boolean authorized(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        String[] up;
        try {
            up = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.ISO_8859_1).split(":", 2);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return up.length == 2 && up[0].equals(tokens.get(up[1]));
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return null;
        for (String pair : q.split("&")) {
            String[] kv = pair.split("=", 2);
            if (URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals(name))
                return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
        }
        return null;
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static Reply ok(JsonNode data) {
        ObjectNode body = MAPPER.createObjectNode().put("success", true);
        if (data != null) body.set("data", data);
        return new Reply(200, body);
    }

    private static Reply fail(int status) {
        return new Reply(status, MAPPER.createObjectNode().put("success", false));
    }
}
