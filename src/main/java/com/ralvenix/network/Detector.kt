/*
 * Detects whether HTTPS traffic seems to pass through an interception proxy, and reports whether a
 * site's certificate has expired. The companion detect() connects to a fixed host using the
 * default trust store. It then either inspects the chain the server returns or, if the handshake
 * fails, matches the error text. The instance overloads run that blocking check on the IO
 * dispatcher in the activity's lifecycleScope and pass the result to a callback on the main
 * thread.
 */
package com.ralvenix.network

import androidx.lifecycle.lifecycleScope
import com.mirono.LuaActivity
import com.luajava.LuaFunction
import java.net.URL
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.Calendar
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Detector(private val context: LuaActivity) {
    companion object {
        /**
         * Returns true when the chain looks intercepted or validation fails with a path error; any
         * other failure, such as a 3000 ms timeout, returns false.
         */
        fun detect(): Boolean {
            try {
                val url = URL("https://www.baidu.com")
                val connection = url.openConnection() as HttpsURLConnection
                connection.connectTimeout = 3000
                connection.readTimeout = 3000
                val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                // A null KeyStore makes the factory use the system's default trusted certificates,
                // so connect() throws when the presented CA is not installed there.
                trustManagerFactory.init(null as KeyStore?)

                val sslContext = SSLContext.getInstance("TLS")
                sslContext.init(null, trustManagerFactory.trustManagers, null)
                connection.sslSocketFactory = sslContext.socketFactory

                return try {
                    connection.connect()
                    val certs = connection.serverCertificates
                    analyzeCertificateChain(certs)
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                val errorMessage = e.message ?: ""
                // Only these three validation messages count as interception; a null message
                // becomes an empty string and matches none of them.
                return errorMessage.contains("Trust anchor for certification path not found") ||
                        errorMessage.contains("Unable to find valid certification path") ||
                        errorMessage.contains("PKIX path building failed")
            }
        }

        /**
         * Uses certs[0], the first certificate the server sent, and returns true in three cases:
         * its subject equals its issuer, the chain has just one entry, or its lowercased issuer
         * name contains a keyword. For example, issuer CN=Charles Proxy CA becomes cn=charles
         * proxy ca, which contains charles.
         */
        private fun analyzeCertificateChain(certs: Array<out Certificate>?): Boolean {
            if (certs == null || certs.isEmpty()) return false
            try {
                val rootCert = certs[0] as X509Certificate
                if (rootCert.subjectX500Principal == rootCert.issuerX500Principal) return true
                if (certs.size < 2) return true
                val rootCertIssuer = rootCert.issuerX500Principal.name.lowercase()
                // Issuer name fragments of known capture/proxy tools
                val captureToolKeywords = listOf(
                    "charles", "fiddler", "burp", "proxyman", "mitmproxy",
                    "packet capture", "capture", "debug", "reqable", "proxypin", "httpcanary"
                )

                return captureToolKeywords.any { rootCertIssuer.contains(it) }
            } catch (_: Exception) {
            }
            return false
        }
    }

    fun detect(callback: (Boolean) -> Unit) {
        context.lifecycleScope.launch(Dispatchers.IO) {
            // With no arguments, this call resolves to the companion detect(), not to this
            // overload.
            val result = detect()
            withContext(Dispatchers.Main) {
                callback(result)
            }
        }
    }

    fun detect(callback: LuaFunction<*>) {
        context.lifecycleScope.launch(Dispatchers.IO) {
            val result = detect()
            withContext(Dispatchers.Main) {
                callback.call(result)
            }
        }
    }

    /**
     * The caller can cancel the returned Job. An empty certificate array produces no callback, and
     * any thrown error goes to context.sendError under the tag checkSSL.
     */
    fun checkSSL(urlString: String, callback: LuaFunction<*>): Job {
        return context.lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                val url = URL(urlString)
                val connection = url.openConnection() as HttpsURLConnection
                connection.connect()

                val certs = connection.serverCertificates
                connection.disconnect()
                if (certs.isNotEmpty()) {
                    val leafCert = certs[0] as X509Certificate
                    val endDate = leafCert.notAfter
                    val nowDate = Calendar.getInstance().time
                    // Expired means the current time is strictly after the first certificate's
                    // notAfter date, which is also passed to the callback.
                    val isExpired = nowDate.after(endDate)

                    withContext(Dispatchers.Main) {
                        callback.call(isExpired, endDate)
                    }
                }
            }.onFailure { e ->
                context.sendError("checkSSL", e as Exception)
            }
        }
    }
}
