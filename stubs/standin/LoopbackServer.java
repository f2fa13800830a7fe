// Shared part of the stand-in servers (SyncML, SSO, update descriptor, statistics collector): an HTTP server on 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** Listens on 127.0.0.1 and hands every request under its path to {@link #exchange}. */
public abstract class LoopbackServer {
    private final String path;
    private HttpServer http;

    protected LoopbackServer(String path) {
        this.path = path;
    }

    /** Listens on 127.0.0.1 on a free port and returns it. */
    public int start() throws IOException {
        return start(0);
    }

    /** Listens on 127.0.0.1 on the given port (0: a free one) and returns it. */
    public synchronized int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(path, this::exchange);
        http.start();
        return getPort();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    public synchronized int getPort() {
        return http.getAddress().getPort();
    }

    protected abstract void exchange(HttpExchange ex) throws IOException;

    /** Sends the status and body (none when null) and ends the exchange. */
    public static void reply(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
