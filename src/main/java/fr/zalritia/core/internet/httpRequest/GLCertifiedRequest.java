/*
 * Makes HTTPS requests that check the server against certificates shipped in an app asset instead
 * of the platform defaults. Every instance shares one static OkHttpClient through the getClient
 * and setOkClient overrides, so the SSL setup built in addSSLCertificate is kept for later
 * requests. Each request carries fixed source, client-id and Basic authorization headers. Any
 * suffix collected by addFinishURL is appended to the final URL when buildRequest runs.
 */
package fr.zalritia.core.internet.httpRequest;

import android.content.res.AssetManager;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.holder.VendeurHolder;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import qz.Base64;

public class GLCertifiedRequest extends HttpRequestNew {

    private static final String X_APP_SRC = "X-APP-SRC";
    private static final String X_APP_CLIENT_ID = "X-APP-CLIENT-ID";

    private static final String CERTIFICATE = "certificate/CA_44GL.pem";
    private static OkHttpClient okGLClient;
    private String finishURL = "";
    private String startUrl;

    /**
     * startUrl keeps only the url argument, without urlStart, and is what the hostname check
     * compares against. Timeouts are 10 in debug or staging builds and 2 otherwise.
     */
    public GLCertifiedRequest(String urlStart, String url, String finishUrl, String setAuth, httpResponseListenerNew rhln) {
        super(urlStart + url, setAuth, finishUrl, rhln);
        startUrl = url;
        if(DebugHolder.isDebugOrStaging()){
            setTimeouts(10,10,10);
        }else{
            setTimeouts(2, 2, 2);
        }
    }

    @Override
    protected OkHttpClient getClient() {
        return okGLClient;
    }

    @Override
    protected void setOkClient(OkHttpClient client) {
        okGLClient = client;
    }

    @Override
    protected void addSSLCertificate(OkHttpClient.Builder builder){
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            AssetManager assetManager = CommonsCore.getContext().getAssets();
            InputStream ins = assetManager.open(CERTIFICATE);   // Don't forget to put the certificate to the assets folder
            BufferedInputStream bis =
                    new BufferedInputStream(ins);
            try {

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            keyStore.setCertificateEntry("DefaultCertificate",null);

            // Reads every certificate in the file and stores each one under its own alias.
            int certIndex = 0;
            while (bis.available() > 0) {
                Certificate cert = cf.generateCertificate(bis);
                // The post-increment names the first certificate GLAutoCertificate0 and the second
                // GLAutoCertificate1.
                keyStore.setCertificateEntry("GLAutoCertificate" + certIndex++, cert);
            }
            } finally {
                bis.close();
            }

            // The factory is initialised from this keystore alone, so server chains are checked
            // only against the asset's certificates.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            // Create an SSLContext that uses our TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, null);
            // OkHttp needs the X509TrustManager alongside the socket factory, and the first
            // manager returned is used.
            builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagers[0]);

            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String host, SSLSession sslSession) {
                    // A host passes only when it equals startUrl exactly, so startUrl must be a
                    // bare host name for the handshake to succeed.
                    return host.equals(startUrl);
                }
            });

        } catch (Exception e) {
            // On any failure the exception is printed, and the builder keeps whatever SSL settings
            // it already had.
            e.printStackTrace();
        }
    }

    /**
     * Suffixes accumulate and the call returns this for chaining. For example, "/a" then "/b"
     * gives "/a/b".
     */
    public GLCertifiedRequest addFinishURL(String finishURL) {
        this.finishURL += finishURL;
        return this;
    }

    @Override
    protected void buildRequest() {
        addHeader(X_APP_SRC, "rovercash");
        // Needs a current seller, whose login becomes the client id header.
        addHeader(X_APP_CLIENT_ID, VendeurHolder.getInstance().getCurrent().getLogin());
        addHeader("Authorization", "Basic " + Base64.encodeBytes("rovercash:PASSWORD_PLACEHOLDER".getBytes()));
        // The accumulated suffix is appended here, so it must be added before buildRequest runs.
        finalUrl += this.finishURL;
    }

    public String getFinishURL() {
        return finishURL;
    }
}
