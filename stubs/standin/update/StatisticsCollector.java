// Stand-in for the statistics collector (bulk JSON POSTs of tracked app events: {"requests":["?idsite=..&action_name=..", ...],"token_auth":".."}), on 127.0.0.1.
package standin.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps every event of every accepted POST, as its decoded query parameters (idsite, rec, url,
 * action_name, res, cid, cdt, gt_ms, cvar, _cvar). A body that is not such a JSON object, or an
 * event without site, action name or url, is refused with 400 and nothing of it is kept. While set
 * to refuse, it answers 503 to every POST and counts them.
 */
public final class StatisticsCollector {
    private HttpServer http;
    private final List<Map<String, String>> events = new ArrayList<>();
    private int posts;
    private int refused;
    private boolean refusing;

    /** Listens on 127.0.0.1 on the given port (0: a free one) and returns it. */
    public synchronized int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        http.start();
        return http.getAddress().getPort();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    /** The address the app's Statistics setting takes. */
    public synchronized String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/collect";
    }

    /** While true, every POST is answered 503 and nothing is kept. */
    public synchronized void setRefusing(boolean refusing) {
        this.refusing = refusing;
    }

    /** The events received so far, oldest first. */
    public synchronized List<Map<String, String>> events() {
        return new ArrayList<>(events);
    }

    /** The action names of the events received so far, oldest first. */
    public synchronized List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Map<String, String> event : events) {
            actions.add(event.get("action_name"));
        }
        return actions;
    }

    /** The number of POSTs accepted so far. */
    public synchronized int posts() {
        return posts;
    }

    /** The number of POSTs answered 503 while refusing. */
    public synchronized int refused() {
        return refused;
    }

    private void exchange(HttpExchange ex) throws IOException {
        byte[] body = read(ex.getRequestBody());
        int status;
        synchronized (this) {
            if (!"POST".equals(ex.getRequestMethod())) {
                status = 405;
            } else if (refusing) {
                refused++;
                status = 503;
            } else {
                List<Map<String, String>> received = parse(new String(body, StandardCharsets.UTF_8));
                if (received == null) {
                    status = 400;
                } else {
                    events.addAll(received);
                    posts++;
                    status = 200;
                }
            }
        }
        byte[] reply = (status == 200 ? "{\"status\":\"success\"}" : "{\"status\":\"error\"}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    /** The events of a bulk body, or null when it is malformed. */
    private static List<Map<String, String>> parse(String body) {
        try {
            JSONObject json = new JSONObject(body);
            JSONArray requests = json.getJSONArray("requests");
            json.getString("token_auth");
            List<Map<String, String>> received = new ArrayList<>();
            for (int i = 0; i < requests.length(); i++) {
                String request = requests.getString(i);
                if (!request.startsWith("?")) {
                    return null;
                }
                Map<String, String> params = new LinkedHashMap<>();
                for (String pair : request.substring(1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq <= 0) {
                        return null;
                    }
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
                if (!params.containsKey("idsite") || !params.containsKey("action_name") || !params.containsKey("url")) {
                    return null;
                }
                received.add(params);
            }
            return received;
        } catch (JSONException | IllegalArgumentException | IOException e) {
            return null;
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
