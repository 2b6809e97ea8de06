package org.talvalio.hunters.net

import org.apache.http.conn.ssl.AllowAllHostnameVerifier
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

class ConnectionUtilsInsecure : ConnectionUtils() {

    companion object {
        fun configureHttpsUrlConnection() {
            try {
                // Create a trust manager that does not validate certificate chains
                val trustAllCerts: Array<TrustManager> = arrayOf(object : X509TrustManager {
                    override fun getAcceptedIssuers() : Array<X509Certificate>? {
                        return null
                    }

                    override fun checkClientTrusted(certs: Array<X509Certificate>, authType: String) {}

                    override fun checkServerTrusted(certs: Array<X509Certificate>, authType: String) {}
                })

                // Install the all-trusting trust manager
                val sc: SSLContext = SSLContext.getInstance("TLS")
                sc.init(null, trustAllCerts, SecureRandom())
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.socketFactory)

                // Create all-trusting host name verifier
                HttpsURLConnection.setDefaultHostnameVerifier(AllowAllHostnameVerifier())
            } catch (e: KeyManagementException) {
                throw RuntimeException(e)
            } catch (e: NoSuchAlgorithmException) {
                throw RuntimeException(e)
            }
        }

        fun init(url: String) {
            ConnectionUtils.init(url)
        }
    }

}
