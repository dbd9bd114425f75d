// Stand-in for okhttputils (com.zhy): builds the SSL socket factory OkHttp is given.
package com.zhy.http.okhttp.https;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpsUtils {
    public static class SSLParams {
        public SSLSocketFactory sSLSocketFactory;
        public X509TrustManager trustManager;
    }

    /**
     * Trusts only the given certificates (the platform's trust store when there are none); the
     * BKS key store, when given, supplies the client key.
     */
    public static SSLParams getSslSocketFactory(InputStream[] certificates, InputStream bksFile, String password) {
        try {
            KeyStore trusted = null;
            if (certificates != null && certificates.length > 0) {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                trusted = KeyStore.getInstance(KeyStore.getDefaultType());
                trusted.load(null);
                int i = 0;
                for (InputStream cert : certificates) {
                    if (cert == null) continue;
                    trusted.setCertificateEntry("cert" + i++, factory.generateCertificate(cert));
                    cert.close();
                }
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Only the given certificates are trusted; okhttputils tries the platform's trust
            // first and falls back to them.
            tmf.init(trusted);
            KeyManager[] keyManagers = null;
            if (bksFile != null) {
                char[] pass = password == null ? null : password.toCharArray();
                KeyStore client = KeyStore.getInstance("BKS");
                client.load(bksFile, pass);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(client, pass);
                keyManagers = kmf.getKeyManagers();
            }
            SSLParams params = new SSLParams();
            params.trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers, tmf.getTrustManagers(), null);
            params.sSLSocketFactory = context.getSocketFactory();
            return params;
        } catch (Exception e) {
            // Every failure throws here; okhttputils drops a bad BKS file and goes on without a
            // client key.
            throw new IllegalStateException(e);
        }
    }
}
