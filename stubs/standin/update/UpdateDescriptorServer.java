// Stand-in for the update descriptor server (the XML with the mandatory and optional version codes and the download URL that the update check reads), on 127.0.0.1.
package standin.update;

import standin.LoopbackServer;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Answers a GET of /update.xml with the descriptor built from the codes and URL it was last given,
 * or 404 while it has been given none. Counts the requests it answered.
 */
public final class UpdateDescriptorServer extends LoopbackServer {
    private String descriptor;
    private int requests;

    /** The address the app's AutoUpdate setting takes. */
    public synchronized String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/update.xml";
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

    public UpdateDescriptorServer() {
        super("/");
    }

    @Override
    protected void exchange(HttpExchange ex) throws IOException {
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
        reply(ex, status, status == 200 ? "text/xml; charset=utf-8" : "text/plain", bytes);
    }
}
