/*
 * Checks server certificate chains in two stages. First, the platform's default trust manager
 * validates the chain against the system CA store. Then the chain must contain a certificate whose
 * public-key SHA-256 matches a PinData public-key pin, and a certificate whose first CN hashes to
 * a common-name pin. Each certificate that matches a pin must also be within its validity period.
 * Any failure surfaces as a CertificateException. checkClientTrusted performs no check, and
 * getAcceptedIssuers returns an empty array.
 */
package app.sync;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.spongycastle.asn1.x500.AttributeTypeAndValue;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;

final class PinningTrustManager implements X509TrustManager
{
    /**
     * Stays null when the factory returns no managers; in that case only the pin checks run.
     */
    private X509TrustManager delegate;

    PinningTrustManager() throws KeyStoreException, NoSuchAlgorithmException
    {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Passing a null KeyStore makes the factory use the platform's default trusted CA store.
        factory.init((KeyStore) null);
        TrustManager[] trustManagers = factory.getTrustManagers();

        if (trustManagers == null || trustManagers.length == 0)
        {
            AppLogger.writeTrace("No trust manager found");
            return;
        }

        // Only the first manager is used, and the cast assumes it is an X509TrustManager; any
        // other type throws ClassCastException here.
        delegate = (X509TrustManager) trustManagers[0];
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        // Null and empty chains are rejected before the delegate or the pins are consulted.
        if (chain == null)
            throw new CertificateException("checkServerTrusted: X509Certificate array is null");

        if (!(chain.length > 0))
            throw new CertificateException("checkServerTrusted: X509Certificate is empty");

        if (delegate != null)
        {
            try
            {
                delegate.checkServerTrusted(chain, authType);
                AppLogger.writeTrace("checkServerTrusted: OK");
            }
            catch (final CertificateException ce)
            {
                AppLogger.writeTrace("checkServerTrusted: Failed: " + ce);
                // Wraps the delegate's failure as the cause of a new CertificateException, so pins
                // are never checked after a chain-validation failure.
                throw new CertificateException(ce);
            }
        }

        // Also runs when delegate is null.
        verifyPins(chain);
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType)
    {

    }

    @Override
    public final X509Certificate[] getAcceptedIssuers()
    {
        return new X509Certificate[0];
    }

    /**
     * The two pins need not match the same certificate: for example, a leaf matching a CN pin plus
     * an intermediate matching a key pin passes. The loop scans the whole chain even after both
     * flags are set, so every matching certificate has checkValidity called, and any one that is
     * expired or not yet valid throws.
     */
    private static void verifyPins(X509Certificate[] chain) throws CertificateException
    {
        boolean publicKeyPinMatch = false;
        boolean commonNamePinMatch = false;

        for (X509Certificate cert : chain)
        {
            if (matchesPublicKeyPin(cert))
            {
                publicKeyPinMatch = true;
                // Make sure there's not something silly like an expired
                // certificate...
                cert.checkValidity();
            }
            if (matchesCommonNamePin(cert))
            {
                commonNamePinMatch = true;
                // Make sure there's not something silly like an expired
                // certificate...
                cert.checkValidity();
            }
        }

        if (!(publicKeyPinMatch && commonNamePinMatch))
        {
            // The trace records which of the two checks failed; the exception message is the same
            // either way.
            AppLogger.writeTrace("Public Key pinning " + (publicKeyPinMatch ? "PASSED" : "FAILED") + ". Common Names pinning " + (commonNamePinMatch ? "PASSED" : "FAILED"));
            throw new CertificateException("No matching public key in chain.");
        }
    }

    /**
     * Compares the SHA-256 of the first CN value, encoded in the platform default charset, with
     * each hex pin. A subject with no CN does not match.
     */
    private static boolean matchesCommonNamePin(X509Certificate certificate) throws CertificateException
    {
        byte[] cnHashedByteArray = null;

        try
        {
            // Only the subject's CN RDNs are returned, and only the first one is hashed, so a
            // later CN in the subject never affects the result.
            RDN[] cnNameRdns = new JcaX509CertificateHolder(certificate).getSubject().getRDNs(BCStyle.CN);
            RDN cnNameRdn = cnNameRdns.length > 0 ? cnNameRdns[0] : null;

            if (cnNameRdn == null || cnNameRdn.size() == 0)
                return false;

            AttributeTypeAndValue rdn = cnNameRdn.getFirst();
            final String cnName = IETFUtils.valueToString(rdn.getValue());
            // getBytes uses the platform default charset, so the digest covers those encoded
            // bytes.
            byte[] cnNamebytes = cnName.getBytes();

            // The algorithm is looked up under the name "SHA256"; a provider without that name
            // throws, and the catch below rethrows as CertificateException.
            final MessageDigest digest = MessageDigest.getInstance("SHA256");
            cnHashedByteArray = digest.digest(cnNamebytes);

            for (final String commonName : PinData.commonNamePins)
            {
                // Each pin is parsed from hex on every comparison; a pin whose decoded length
                // differs from the 32-byte digest cannot match.
                if (Arrays.equals(HashDbAdapter.parseHexString(commonName), cnHashedByteArray))
                    return true;
            }

            return false;
        }
        catch (final NoSuchAlgorithmException e)
        {
            throw new CertificateException(e);
        }
        catch (final Exception e)
        {
            throw new CertificateException(e);
        }
    }

    private static boolean matchesPublicKeyPin(X509Certificate certificate) throws CertificateException
    {
        try
        {
            // getEncoded gives the key's X.509 SubjectPublicKeyInfo DER encoding, so the pin
            // covers the whole key structure, algorithm identifier included.
            final byte[] publicKey = certificate.getPublicKey().getEncoded();
            final MessageDigest digest = MessageDigest.getInstance("SHA256");
            final byte[] publicKeyDigset = digest.digest(publicKey);

            for (final String pubKeyHash : PinData.publicKeyPins)
            {
                if (Arrays.equals(HashDbAdapter.parseHexString(pubKeyHash), publicKeyDigset))
                    return true;
            }
            return false;
        }
        catch (final NoSuchAlgorithmException e)
        {
            throw new CertificateException(e);
        }
        catch (final Exception e)
        {
            throw new CertificateException(e);
        }
    }

}
