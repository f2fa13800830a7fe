package app.sync;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
* Utility class to configure TLS on the given connection.
*/
public final class HttpConnectionFactory
{
    /**
     * @param connection The instance of the HttpUrlConnection on which TLS
     * needs to be configured
     * @param url The instance of the URL object on which the HttpUrlConnection
     * was created
     * @return the given connection
     */
    public static HttpURLConnection enableTls(HttpURLConnection connection, URL url)
    {
        try
        {
            if (url.getProtocol().equalsIgnoreCase("https"))
            {
                final SSLContext ctx;
                ((HttpsURLConnection) connection).setHostnameVerifier(HttpsURLConnection
                    .getDefaultHostnameVerifier());

                String[] pinList = PinData.publicKeyPins;

                String[] protocolType = PinData.publicKeyPins;

                TrustManager[] tmArray = { new PinningTrustManager() };
                // Use the app's own TrustManager.
                ctx = SSLContext.getInstance("TLS");
                ctx.init(null, tmArray, null);

                final SSLSocketFactory sf = ctx.getSocketFactory();

                // Configure the Ciphers that we'll use
                final TlsCipherSocketFactory tsf = new TlsCipherSocketFactory(sf);

                // Turn it on!
                ((HttpsURLConnection) connection).setSSLSocketFactory(tsf);
            }
        }
        catch (KeyManagementException exp)
        {
            AppLogger.writeTrace("HTTP Exception: " + exp.toString());
        }
        catch (NoSuchAlgorithmException exp)
        {
            AppLogger.writeTrace("HTTP Exception: " + exp.toString());
        }
        catch (KeyStoreException exp)
        {
            AppLogger.writeTrace("HTTP Exception: " + exp.toString());
        }

        return connection;
    }
}
