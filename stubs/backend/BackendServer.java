/*
 * Stand-in for the app's backend (the registration and feedback server), which can't be had here.
 * It takes the app's GET requests on this machine, the URL-encoded JSON appended to
 * /register?data= or /feedback?data=, checks the fields the app sends, keeps what it received and
 * answers from that: result_code "200" for a new device or a stored feedback, "403" for a device
 * already registered, "400" for a request it can't read. Registration answers carry options.ad_ratio.
 * Run: mvn -B -q compile exec:java -Dexec.mainClass=backend.BackendServer -Dexec.classpathScope=compile [-Dexec.args=PORT]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BackendServer {
    public static final int PORT = 8089;
    private static final String[] DEVICE_FIELDS = {"id", "os", "make", "imei", "language"};
    private static final String[] APP_FIELDS = {"identifier", "version", "versioncode", "source"};
    private static final String[] FEEDBACK_FIELDS = {"type", "details", "email", "can_contact", "local_time"};

    public final Map<String, JSONObject> devices = new LinkedHashMap<String, JSONObject>();
    public final List<JSONObject> feedback = new ArrayList<JSONObject>();
    private final HttpServer server;

    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/register", this::register);
        server.createContext("/feedback", this::feedback);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void register(HttpExchange exchange) throws IOException {
        JSONObject request = read(exchange);
        String code = "400";
        if (request != null && has(request.optJSONObject("device"), DEVICE_FIELDS)
                && has(request.optJSONObject("app"), APP_FIELDS)) {
            String id = request.optJSONObject("device").optString("id");
            code = devices.containsKey(id) ? "403" : "200";
            devices.put(id, request);
        }
        answer(exchange, "{\"result_code\":\"" + code + "\",\"options\":{\"ad_ratio\":\"3\"}}");
    }

    private synchronized void feedback(HttpExchange exchange) throws IOException {
        JSONObject request = read(exchange);
        String code = "400";
        JSONObject sent = request == null ? null : request.optJSONObject("feedback");
        if (sent != null && has(request.optJSONObject("device"), "imei")
                && has(request.optJSONObject("app"), "identifier", "source")
                && has(sent, FEEDBACK_FIELDS)
                && (sent.optString("type").equals("bug") || sent.optString("type").equals("feature"))) {
            feedback.add(request);
            code = "200";
        }
        answer(exchange, "{\"result_code\":\"" + code + "\"}");
    }

    /** The JSON in the query's data value, or null when there is none or it doesn't parse. */
    private static JSONObject read(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null || !query.startsWith("data=")) {
            return null;
        }
        try {
            return new JSONObject(URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean has(JSONObject json, String... fields) {
        if (json == null) {
            return false;
        }
        for (String field : fields) {
            if (json.optString(field).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new BackendServer(port);
        System.out.println("Backend stand-in listening on http://localhost:" + port);
    }
}
