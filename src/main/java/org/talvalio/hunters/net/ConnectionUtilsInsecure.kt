/*
 * Sets process-wide defaults for HttpsURLConnection: an SSLContext built from the platform's
 * default trust managers, and a strict hostname verifier. Both are static defaults, so only
 * connections created after configureHttpsUrlConnection runs use them. init only forwards the URL
 * to ConnectionUtils.init.
 */
package org.talvalio.hunters.net

import org.apache.http.conn.ssl.StrictHostnameVerifier
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class ConnectionUtilsInsecure : ConnectionUtils() {

    companion object {
        fun configureHttpsUrlConnection() {
            try {
                // Trust managers that validate certificate chains against the system's trusted CAs
                val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                // A null KeyStore makes the factory load the system's default trust store.
                trustManagerFactory.init(null as KeyStore?)

                // Install the validating trust managers
                val sc: SSLContext = SSLContext.getInstance("TLS")
                // Null key managers mean no client certificate is offered.
                sc.init(null, trustManagerFactory.trustManagers, SecureRandom())
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.socketFactory)

                // Host name verifier that checks the certificate names the host
                HttpsURLConnection.setDefaultHostnameVerifier(StrictHostnameVerifier())
            } catch (e: KeyManagementException) {
                // Both caught exceptions can only come from getInstance or init, so on failure
                // neither default has been replaced yet.
                throw RuntimeException(e)
            } catch (e: NoSuchAlgorithmException) {
                throw RuntimeException(e)
            }
        }

        /**
         * Does not call configureHttpsUrlConnection; callers that need both must call both.
         */
        fun init(url: String) {
            ConnectionUtils.init(url)
        }
    }

}
