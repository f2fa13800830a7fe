// Stand-in for the update descriptor server (the XML with the mandatory and optional version codes and the download URL that the update check reads), on 127.0.0.1.
package standin.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Answers a GET of /update.xml with the descriptor built from the codes and URL it was last given,
 * or 404 while it has been given none. Counts the requests it answered.
 */
public final class UpdateDescriptorServer {
    private HttpServer http;
    private String descriptor;
    private int requests;

    /** Listens on 127.0.0.1 on a free port and returns it. */
    public synchronized int start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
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

    /** The address the app's AutoUpdate setting takes. */
    public synchronized String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/update.xml";
    }

    /** Serves these codes and download URL from now on. */
    public synchronized void setDescriptor(int mandatoryCode, int optionalCode, String downloadUrl) {
        descriptor = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Update>\n"
                + "  <MandatoryUpdateVersionCode>" + mandatoryCode + "</MandatoryUpdateVersionCode>\n"
                + "  <OptionalUpdateVersionCode>" + optionalCode + "</OptionalUpdateVersionCode>\n"
                + "  <DownloadUrl>" + escape(downloadUrl) + "</DownloadUrl>\n</Update>\n";
    }

    /** The number of descriptor requests answered so far. */
    public synchronized int requests() {
        return requests;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void exchange(HttpExchange ex) throws IOException {
        int status;
        String body;
        synchronized (this) {
            if (!"GET".equals(ex.getRequestMethod())) {
                status = 405;
                body = "only GET";
            } else if (!"/update.xml".equals(ex.getRequestURI().getPath()) || descriptor == null) {
                status = 404;
                body = "no descriptor";
            } else {
                requests++;
                status = 200;
                body = descriptor;
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "text/xml; charset=utf-8" : "text/plain");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
