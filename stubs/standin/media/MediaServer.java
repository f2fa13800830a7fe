// Stand-in for the operator's media server (SAML consumer, thumbnails, logout), run on 127.0.0.1.
package standin.media;

import standin.LoopbackServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Accepts the SAML assertions it issued (each once) at /saml/consumer and answers 302 with the
 * session cookies, serves the thumbnails of the files it holds at /api/2/files/<id>/thumbnail to a
 * signed-in session (302 to /login without one) and ends the session at /logout.
 */
public class MediaServer {

    private static final String SESSION_COOKIE = "SID";
    private static final String USER_COOKIE = "SUSER";

    private final SecureRandom random = new SecureRandom();
    /** Issued, not yet used assertion -> user. */
    private final Map<String, String> assertions = new ConcurrentHashMap<>();
    /** Session id -> user. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** File id -> thumbnail bytes. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private HttpServer server;

    public MediaServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/saml/consumer", this::consumer);
        server.createContext("/api/2/files/", this::thumbnail);
        server.createContext("/logout", this::logout);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** @return the absolute URL of a path on this server, e.g. url("api/2/") */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /** Issues a SAML assertion for the user, as the sign-in server would hand it to the device. */
    public String issueAssertion(String user) {
        String assertion = newToken();
        assertions.put(assertion, user);
        return assertion;
    }

    public void putFile(String fileId, byte[] thumbnail) {
        files.put(fileId, thumbnail);
    }

    private void consumer(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            LoopbackServer.reply(ex, 405, null, null);
            return;
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String assertion = form.get("SAMLResponse");
        String user = assertion == null ? null : assertions.remove(assertion);
        if (user == null) {
            LoopbackServer.reply(ex, 403, null, null);
            return;
        }
        String session = newToken();
        sessions.put(session, user);
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/; HttpOnly");
        ex.getResponseHeaders().add("Set-Cookie", USER_COOKIE + "=" + user + "; Path=/");
        String relay = form.get("RelayState");
        ex.getResponseHeaders().add("Location", relay != null ? relay : url(""));
        LoopbackServer.reply(ex, 302, null, null);
    }

    private void thumbnail(HttpExchange ex) throws IOException {
        if (sessionOf(ex) == null) {
            ex.getResponseHeaders().add("Location", url("login"));
            LoopbackServer.reply(ex, 302, null, null);
            return;
        }
        // /api/2/files/<id>/thumbnail
        String[] parts = ex.getRequestURI().getPath().split("/");
        byte[] data = parts.length == 6 && "thumbnail".equals(parts[5]) ? files.get(parts[4]) : null;
        if (data == null) {
            LoopbackServer.reply(ex, 404, null, null);
            return;
        }
        ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
        LoopbackServer.reply(ex, 200, null, data);
    }

    private void logout(HttpExchange ex) throws IOException {
        String session = sessionOf(ex);
        if (session == null) {
            ex.getResponseHeaders().add("Location", url("login"));
            LoopbackServer.reply(ex, 302, null, null);
            return;
        }
        sessions.remove(session);
        LoopbackServer.reply(ex, 200, null, null);
    }

    /**
     * The session id of the request's cookies, when it names a live session of the user cookie's
     * user. The client sends the cookies as it got them, attributes included, joined with ", ".
     */
    private String sessionOf(HttpExchange ex) {
        String session = null, user = null;
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String part : header.split("[;,]")) {
                    String[] nv = part.trim().split("=", 2);
                    if (nv.length == 2 && nv[0].equals(SESSION_COOKIE)) {
                        session = nv[1];
                    } else if (nv.length == 2 && nv[0].equals(USER_COOKIE)) {
                        user = nv[1];
                    }
                }
            }
        }
        return session != null && user != null && user.equals(sessions.get(session)) ? session : null;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
