/*
 * Wraps another SSLSocketFactory so that each socket it returns is narrowed first. Enabled cipher
 * suites are cut down to those also on the fixed allow-list, and enabled protocols become every
 * supported one except SSLv3. Each createSocket overload delegates creation to the wrapped factory
 * and then calls restrictSocket. The default and supported suite queries go through the same
 * cipher filter. Apart from the delegate and the shared constant list, the class holds no state.
 */
package app.sync;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory that restricts the enabled cipher suites to a fixed list
 * and drops SSLv3 from the enabled protocols.
 */
final class TlsCipherSocketFactory extends SSLSocketFactory
{
    /**
     * The allow-list is checked by membership only: the filtered result keeps the order the socket
     * reports, not the order listed here.
     */
    private static final List<String> allowedCipherSuites = Arrays.asList("TLS_RSA_WITH_RC4_128_SHA",
        "TLS_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
        "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
        "TLS_RSA_WITH_AES_256_CBC_SHA", "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
        "TLS_RSA_WITH_CAMELLIA_128_CBC_SHA", "TLS_DHE_RSA_WITH_CAMELLIA_128_CBC_SHA",
        "TLS_RSA_WITH_CAMELLIA_256_CBC_SHA", "TLS_DHE_RSA_WITH_CAMELLIA_256_CBC_SHA",
        "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA", "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",
        "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
        "TLS_ECDHE_RSA_WITH_RC4_128_SHA", "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA",
        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
        "TLS_RSA_WITH_AES_128_CBC_SHA256", "TLS_RSA_WITH_AES_256_CBC_SHA256",
        "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256",
        "TLS_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
        "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_RSA_WITH_CAMELLIA_128_CBC_SHA256", "TLS_DHE_RSA_WITH_CAMELLIA_128_CBC_SHA256",
        "TLS_RSA_WITH_CAMELLIA_256_CBC_SHA256", "TLS_DHE_RSA_WITH_CAMELLIA_256_CBC_SHA256",
        "TLS_ECDHE_ECDSA_WITH_CAMELLIA_128_CBC_SHA256", "TLS_ECDHE_ECDSA_WITH_CAMELLIA_256_CBC_SHA384",
        "TLS_ECDHE_RSA_WITH_CAMELLIA_128_CBC_SHA256", "TLS_ECDHE_RSA_WITH_CAMELLIA_256_CBC_SHA384",
        "TLS_RSA_WITH_CAMELLIA_128_GCM_SHA256", "TLS_RSA_WITH_CAMELLIA_256_GCM_SHA384",
        "TLS_DHE_RSA_WITH_CAMELLIA_128_GCM_SHA256", "TLS_DHE_RSA_WITH_CAMELLIA_256_GCM_SHA384",
        "TLS_ECDHE_ECDSA_WITH_CAMELLIA_128_GCM_SHA256", "TLS_ECDHE_ECDSA_WITH_CAMELLIA_256_GCM_SHA384",
        "TLS_ECDHE_RSA_WITH_CAMELLIA_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_CAMELLIA_256_GCM_SHA384");

    /**
     * Does all the real socket creation and supplies the suite lists that get filtered.
     */
    private final SSLSocketFactory delegate;

    public TlsCipherSocketFactory(SSLSocketFactory delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public final Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
    {
        // Layered over an existing socket; it is narrowed before the caller receives it.
        Socket ss = delegate.createSocket(s, host, port, autoClose);
        restrictSocket(ss);
        return ss;
    }

    /**
     * Expects an SSLSocket, because any other Socket type makes the casts throw
     * ClassCastException. Cipher suites are filtered from the enabled list, but protocols are
     * taken from the supported list, so every supported protocol except SSLv3 becomes enabled,
     * including ones that were not enabled before.
     */
    private static void restrictSocket(Socket ss)
    {
        ((SSLSocket) ss).setEnabledCipherSuites(filterCipherSuites(((SSLSocket) ss).getEnabledCipherSuites()));
        ((SSLSocket) ss).setEnabledProtocols(filterProtocols(((SSLSocket) ss).getSupportedProtocols()));
    }

    private static String[] filterCipherSuites(String[] ciphers)
    {
        // Copied into a LinkedList because the list from Arrays.asList is fixed-size, and
        // retainAll would throw UnsupportedOperationException on any removal.
        List<String> srcCiphers = new LinkedList<String>(Arrays.asList(ciphers));

        // If the enabled suites are TLS_RSA_WITH_AES_128_CBC_SHA and one name that is not on the
        // allow-list, only TLS_RSA_WITH_AES_128_CBC_SHA remains. If nothing matches, the result is
        // an empty array.
        srcCiphers.retainAll(allowedCipherSuites);

        return srcCiphers.toArray(new String[srcCiphers.size()]);
    }

    private static String[] filterProtocols(String[] protocols)
    {
        // Copied for the same fixed-size reason, so that remove works.
        List<String> srcProtocols = new ArrayList<String>(Arrays.asList(protocols));

        // Only drop SSLv3 if another protocol remains.
        if (srcProtocols.size() > 1)
        {
            // Removes only the first SSLv3 entry: [SSLv3, TLSv1, TLSv1.2] becomes [TLSv1,
            // TLSv1.2], while a lone [SSLv3] is returned unchanged.
            srcProtocols.remove("SSLv3");
        }

        return srcProtocols.toArray(new String[srcProtocols.size()]);
    }

    @Override
    public final String[] getDefaultCipherSuites()
    {
        // Passed through the same filter, so the suites this factory advertises match the
        // narrowing applied to its sockets.
        return filterCipherSuites(delegate.getDefaultCipherSuites());
    }

    @Override
    public final String[] getSupportedCipherSuites()
    {
        return filterCipherSuites(delegate.getSupportedCipherSuites());
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
    {
        Socket s = delegate.createSocket(host, port, localHost, localPort);
        restrictSocket(s);
        return s;
    }

    @Override
    public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
        throws IOException
    {
        Socket s = delegate.createSocket(address, port, localAddress, localPort);
        restrictSocket(s);
        return s;
    }

    @Override
    public final Socket createSocket(InetAddress host, int port) throws IOException
    {
        Socket s = delegate.createSocket(host, port);
        restrictSocket(s);
        return s;
    }

    @Override
    public final Socket createSocket(String host, int port) throws IOException
    {
        Socket s = delegate.createSocket(host, port);
        restrictSocket(s);
        return s;
    }
}
