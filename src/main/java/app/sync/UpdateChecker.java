/*
 * Fetches an update descriptor XML over HTTP and turns it into update state. checkForUpdate reads
 * the URL from the selected profile's AutoUpdate value and sends a GET through HttpHandler on a
 * connection prepared by HttpConnectionFactory.enableTls. On HTTP 200 it hands the body to
 * parseUpdateXml. The download URL is stored in UpdateStore first, and the two version codes reach
 * UpdateNotifier only when both parse as integers. The static log helpers stand apart from that
 * flow: they append timestamped lines to a named file on external storage, synchronized on the
 * class so concurrent writers don't interleave.
 */
package app.sync;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.welrotec.cnslibrary.request.HttpHandler;
import com.welrotec.cnslibrary.request.Request;
import com.welrotec.cnslibrary.request.Response;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import javax.net.ssl.SSLHandshakeException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class UpdateChecker {

    /**
     * Placeholder for optionally updated application version.
     */
    private static final String UPDATE_OPTIONAL_VERSION_XML_TAG =
    "OptionalUpdateVersionCode";

    /**
     * Placeholder for mandatorily updated application version.
     */
    private static final String UPDATE_VERSION_XML_TAG =
    "MandatoryUpdateVersionCode";

    /**
     * Application context.
     */
    private Context context;

    /**
     * Creates a checker bound to the given application.
     */
    public UpdateChecker(final EncodingChecker ctx) {
        // The EncodingChecker is kept as a plain Context, which the profile lookup in
        // checkForUpdate uses.
        this.context = ctx;
    }

    /**
     * Checks for new version on the server.
     */
    public void checkForUpdate() {

        try {

            String url = AppConfig.getProfileValue(
                    "AutoUpdate",
                    ProfileManager.getInstance(context).getSelectedProfile(),
                    null);
            Request req = new Request();
            req.setUrl(url);
            req.setMethodType("GET");

            // For example, on Android 8.1 the header reads "Example CloudConvergenceClient 1.0 /
            // Android 8.1".
            String userAgent = String.format("Example CloudConvergenceClient 1.0 / Android %1$s",
                    Build.VERSION.RELEASE);
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("User-Agent", userAgent);
            req.setHeaders(headers);

            HttpHandler hdler = new HttpHandler();
            new HttpConnectionFactory();
            // The connection goes through HttpConnectionFactory.enableTls before the
            // request is executed.
            URL requestUrl = new URL(req.getUrl());
            Response response = hdler
                    .executeRequest(HttpConnectionFactory
                            .enableTls(
                                    (HttpURLConnection) requestUrl
                            .openConnection(),
                            requestUrl),
                            req, 0);
            if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Hashtable<String, String> newVersionMap =
                        parseUpdateXml(response.getResponseBody());
                AppLogger.writeTrace("Checking for upgrade info");
                String mandatoryUpgradeCode =
                        newVersionMap.get(UPDATE_VERSION_XML_TAG);

                String optionalUpgradeCode =
                        newVersionMap.get(UPDATE_OPTIONAL_VERSION_XML_TAG);
                // A missing DownloadUrl tag becomes an empty string, so UpdateStore always gets a
                // non-null value. It is stored before the version codes are checked, so a
                // descriptor with a download URL but no version codes still updates the stored
                // URL.
                String downloadUrl = newVersionMap.get("DownloadUrl");
                if (null == downloadUrl) {
                    downloadUrl = "";
                }
                UpdateStore instance = UpdateStore.getInstance();
                instance.setDownloadUrl(context, downloadUrl);
                AppLogger
                .writeTrace("Retrieved mandatory update version: "
                        + mandatoryUpgradeCode);
                AppLogger
                .writeTrace("Retrieved optional update version: "
                        + optionalUpgradeCode);

                // -1 marks a missing tag. For example, a mandatory "12" with no optional tag gives
                // 12 and -1, so the method returns before UpdateNotifier is told anything. A value
                // such as "abc" in either tag throws NumberFormatException and returns the same
                // way.
                int newMandatoryVersionCode = -1;
                int newOptionalVersionCode = -1;

                try {
                    newMandatoryVersionCode =
                            Integer.parseInt(mandatoryUpgradeCode != null
                                    ? mandatoryUpgradeCode : "-1");

                    newOptionalVersionCode =
                            Integer.parseInt(optionalUpgradeCode != null
                                    ? optionalUpgradeCode : "-1");

                    if (newMandatoryVersionCode == -1
                            || newOptionalVersionCode == -1) {
                        AppLogger
                        .writeTrace("Mandatory or optional update version"
                                + " not available. Please check the server"
                                + "configuration");
                        return;
                    }
                } catch (NumberFormatException nfex) {
                    AppLogger
                    .writeTrace("Failed to parse remote version code"
                            + nfex.toString());
                    return;
                }

                // Reached only when both codes parsed to values other than -1.
                UpdateNotifier.getInstance().updateState(
                        newMandatoryVersionCode, newOptionalVersionCode);
            } else {
                AppLogger.writeTrace("Failed to communicate with server");
            }
        } catch (SSLHandshakeException ssl) {
            AppLogger.writeTrace(ssl.getMessage());
        } catch (MalformedURLException e) {
            AppLogger.writeTrace("Malformed URL Exception: " + e.toString());
        } catch (IOException e) {
            AppLogger.writeTrace("AutoUpdateHandler: " + e.toString());
        }

    }

    /**
     * Parses the version XML file and extracts the update information from it.
     *
     * @param content
     *            version file content
     * @return map of the update tags found and their values
     */
    private static Hashtable<String, String> parseUpdateXml(
            final String content) {
        AppLogger.writeTrace("Received file content for force update: \n"
                + content);
        // Parse errors are logged and the map built so far is returned, so callers get a partial
        // or empty map rather than an exception.
        Hashtable<String, String> versionMap = new Hashtable<String, String>();

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace awareness getName returns the local name, so a prefixed element such
            // as ns:DownloadUrl still matches the tag checks below.
            factory.setNamespaceAware(true);
            String inTag = "";
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(content));

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    // inTag holds the most recently opened element and any end tag clears it. Text
                    // after a close, such as whitespace between elements, is therefore not
                    // recorded under a tag.
                    inTag = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    inTag = "";
                    break;
                case XmlPullParser.TEXT:
                    if (inTag.equals(UPDATE_VERSION_XML_TAG)
                            || inTag.equals(UPDATE_OPTIONAL_VERSION_XML_TAG)
                            || inTag.equals("DownloadUrl")) {
                        // A tag that appears twice keeps its last text, because put replaces the
                        // earlier value.
                        versionMap.put(inTag, parser.getText());
                    }
                    break;
                default:
                    break;
                }

                eventType = parser.next();
            }
        } catch (XmlPullParserException ex) {
            AppLogger.writeTrace("Error while parsing XML for update check "
                    + ex);
        } catch (IOException e) {
            AppLogger.writeTrace("Error while parsing XML for update check"
                    + e);
        }

        return versionMap;
    }

    public UpdateChecker() {
    }

    public static synchronized void writeLogFile(final String tmpNote,
            final String uniqueName) {
        // Format 0 selects the GMT timestamp style.
        writeTimestampedLog(tmpNote, uniqueName, 0);
    }

    public static synchronized void writeTimestampedLog(final String tmpNote,
            final String uniqueName, final int timestampFormat) {
        try {
            // Nothing is written when external storage isn't writable, and the call returns
            // silently.
            File sdFolder = Environment.getExternalStorageDirectory();
            if (sdFolder.canWrite()) {
                File file = new File(sdFolder, uniqueName);

                // The true argument opens the file in append mode, so each call adds one entry
                // after those of earlier calls.
                FileWriter filewriter = new FileWriter(file, true);
                BufferedWriter bufferedWriter = new BufferedWriter(filewriter);
                StringBuffer logNote = new StringBuffer();

                // Format 0 prefixes the Date.toGMTString output and " => ". Any other value uses
                // local time as dd/MM/yyyy HH:mm:ss followed by a single space.
                if (timestampFormat == 0) {
                    logNote.append(new Date().toGMTString()).append(" => ");
                } else {
                    SimpleDateFormat fmt = new SimpleDateFormat(
                            "dd/MM/yyyy HH:mm:ss");
                    logNote.append(fmt.format(new Date())).append(" ");
                }

                // Each entry ends with CRLF.
                logNote.append(tmpNote).append("\r\n");
                try {
                    bufferedWriter.write(logNote.toString());
                } finally {
                    bufferedWriter.close();
                    filewriter.close();
                }
            }
        } catch (IOException ioex) {
        } catch (Exception ex) {
        }
    }
}
