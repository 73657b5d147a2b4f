/*
 * Loads two X.509 certificates from the app's raw resources into an in-memory key store and hands
 * that store to CompositeX509TrustManager. It then builds a TLS context from the resulting trust
 * managers. The socket factory and the first trust manager are returned together, so a caller gets
 * a matching pair.
 */
package fr.zalritia.core.internet.httpRequest

import android.content.Context
import fr.zalritia.core.R
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

class TrustFactory {

    companion object{

        fun getTrustFactoryManager(context: Context) : Pair<SSLSocketFactory, X509TrustManager>{
            val certificateFactory: CertificateFactory = CertificateFactory.getInstance("X.509")

            val caCert1 = context.resources.openRawResource(R.raw.isrgrootx1).use { certificateFactory.generateCertificate(it) }
            val caCert2 = context.resources.openRawResource(R.raw.isrgrootx2).use { certificateFactory.generateCertificate(it) }

            val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
            // Loading with null initialises an empty key store, which must happen before any
            // certificate entry can be set.
            keyStore.load(null, null)
            keyStore.setCertificateEntry("isrgrootx1", caCert1)
            keyStore.setCertificateEntry("isrgrootx2", caCert2)


            val trustManagers = CompositeX509TrustManager.getTrustManagers(keyStore)

            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, trustManagers, null)
            val socketFactory = sslContext.socketFactory
            // The socket factory uses the whole trust manager array, but only the first element is
            // returned, and the cast fails if it is not an X509TrustManager.
            val trustManager = trustManagers[0] as X509TrustManager

            return Pair(socketFactory, trustManager)
        }
    }
}
