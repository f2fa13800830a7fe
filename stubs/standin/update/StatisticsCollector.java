// Stand-in for the statistics collector (bulk JSON POSTs of tracked app events: {"requests":["?idsite=..&action_name=..", ...],"token_auth":".."}), on 127.0.0.1.
package standin.update;

import standin.LoopbackServer;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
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
public final class StatisticsCollector extends LoopbackServer {
    private final List<Map<String, String>> events = new ArrayList<>();
    private int posts;
    private int refused;
    private boolean refusing;

    /** The address the app's Statistics setting takes. */
    public synchronized String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/collect";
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

    public StatisticsCollector() {
        super("/");
    }

    @Override
    protected void exchange(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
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
        String answer = status == 200 ? "{\"status\":\"success\"}" : "{\"status\":\"error\"}";
        reply(ex, status, "application/json", answer.getBytes(StandardCharsets.UTF_8));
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
}
