package com.dradaria.infra.http;

import android.content.Context;

import com.dradaria.infra.log.Logger;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * This factory can be used to generate a secure socket factory
 * when you have a TLS connection signed by your own root certificate.
 * <p>
 * <i>Note: You must have a .pem certificate file within your assets to use this factory</i>
 * </p>
 */
public class SelfSignedSslFactory {

    private static final String logTag = SelfSignedSslFactory.class.getSimpleName();
    private SSLContext sslContext;

    /**
     * Constructor
     * @param context App context
     */
    public SelfSignedSslFactory(Context context) {
        // Any failure is logged and not thrown, and sslContext then stays null.
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // Asset file containing the root certificate
            InputStream caInput = context.getAssets().open("my-private-root-ca.cert.pem");
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                // Closes the asset even when parsing the certificate fails.
                caInput.close();
            }

            // Create a KeyStore containing our trusted CAs
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty keystore. Only this one CA is trusted, not the
            // system roots.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            sslContext = SSLContext.getInstance("TLS");
            // With null key managers no client certificate is sent. A null SecureRandom selects
            // the default source.
            sslContext.init(null, tmf.getTrustManagers(), null);
        } catch (Exception e) {
            Logger.errorWithCause(logTag, e, "Failed to init self signed certificate factory");
        }
    }

    /**
     * Return the resolved SSL socket factory.
     * @return the resolved SSL socket factory.
     */
    public SSLSocketFactory getSocketFactory() {
        return sslContext.getSocketFactory();
    }
}
