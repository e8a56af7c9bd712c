/*
 * Checks Detector against local TLS servers. Each server presents a chosen leaf certificate and
 * chain, while the trust store holds only root, charles and selfSigned. The probe's host is served
 * on loopback port 443 through serving(), and results arrive either through a Lua callback read by
 * await() or as the return value of the static Detector.detect(). One test also checks that Http
 * refuses requests once capture is detected, and another checks that checkSSL reports a
 * certificate's expiry or shows a toast when the connection fails.
 */
package com.ralvenix.network

import com.mirono.LuaActivity
import com.mirono.Main
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * Job 5: Detector. Its probe's host resolves to 127.0.0.1 through src/test/resources/hosts
 * (surefire's -Djdk.net.hosts.file), where these tests serve chains on port 443.
 */
@RunWith(RobolectricTestRunner::class)
class DetectorTest {
    /**
     * The activity's luaState backs callback() and await(), which are defined in HttpTest.kt. The
     * activity is also the context handed to Detector and Http.
     */
    private val a: LuaActivity = Robolectric.buildActivity(Main::class.java).setup().get()
    private val root = ca("Ordinary Root")
    private val charles = ca("Charles Proxy CA")
    private val selfSigned = HeldCertificate.Builder().addSubjectAlternativeName("www.baidu.com").build()
    private val trustProps = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")

    /**
     * certificateAuthority(0) lets the CA sign leaf certificates but no intermediate CAs.
     */
    private fun ca(name: String) = HeldCertificate.Builder().commonName(name).certificateAuthority(0).build()
    /**
     * Leaves carry the same name as selfSigned, so the cases differ only in who signed them and
     * what is sent with them.
     */
    private fun leaf(issuer: HeldCertificate) =
        HeldCertificate.Builder().addSubjectAlternativeName("www.baidu.com").signedBy(issuer).build()

    /** The platform trust store the probe loads holds these anchors only. */
    @Before
    fun trust() {
        // Loading with null stream and password creates an empty store.
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        // Aliases are the indexes 0, 1 and 2. A CA made later, such as ca("Unknown"), is in no
        // store, so its chains are unanchored.
        listOf(root, charles, selfSigned).forEachIndexed { i, c -> store.setCertificateEntry("$i", c.certificate) }
        val file = File.createTempFile("trust", ".p12").apply { outputStream().use { store.store(it, "pw".toCharArray()) } }
        // zip pairs the trust-store path, password and type properties with the file's path, "pw"
        // and "PKCS12".
        trustProps.zip(listOf(file.path, "pw", "PKCS12")).forEach { (k, v) -> System.setProperty(k, v) }
    }

    /**
     * Clears the properties after each test so the temporary store does not carry over into other
     * test classes.
     */
    @After
    fun untrust() = trustProps.forEach { System.clearProperty(it) }

    /** Runs body while the probe's host serves leaf with the chain after it. */
    private fun <T> serving(leaf: HeldCertificate, vararg chain: HeldCertificate, body: () -> T): T = MockWebServer().use {
        // The server sends leaf first, then the chain certificates in the order given.
        it.useHttps(HandshakeCertificates.Builder()
            .heldCertificate(leaf, *chain.map { c -> c.certificate }.toTypedArray()).build().sslSocketFactory())
        it.start(InetAddress.getByName("127.0.0.1"), 443)
        // The server is closed by use() after body returns or throws, and body's result is passed
        // back to the caller.
        body()
    }

    @Test
    fun detectCallsBackWithUnanchoredChain() = serving(leaf(ca("Unknown"))) {
        // The leaf's issuer is anchored nowhere, so the callback must receive true.
        Detector(a).detect(a.callback())
        assertEquals(listOf(true), a.await(1))
    }

    @Test
    fun probeLeavesCallerFreeAndTimeoutIsNotDetected() = ServerSocket(443, 1, InetAddress.getByName("127.0.0.1")).use {
        val start = System.nanoTime()
        Detector(a).detect(a.callback())
        // detect must hand back control in under 1 s (1,000,000,000 ns) while the probe is still
        // waiting.
        assertTrue("the probe blocked the calling thread", System.nanoTime() - start < 1_000_000_000)
        // A probe that times out reports false. await allows up to 10 s for the callback.
        assertEquals(listOf(false), a.await(1))
    }

    @Test
    fun chainsThatCountAsCapture() {
        // In order: a self-signed leaf, a root-signed leaf sent without its root, and a
        // charles-signed leaf sent with charles all count as capture. Only a root-signed leaf sent
        // with root does not.
        assertEquals(listOf(true, true, true, false), listOf(
            serving(selfSigned) { Detector.detect() },
            serving(leaf(root)) { Detector.detect() },
            serving(leaf(charles), charles) { Detector.detect() },
            serving(leaf(root), root) { Detector.detect() }))
    }

    @Test
    fun detectedCaptureBlocksHttpWithoutRequest() = MockWebServer().use { target ->
        target.start()
        // With capture detected, neither call may reach target, which the zero requestCount at the
        // end confirms.
        serving(leaf(ca("Unknown"))) {
            val h = Http(a)
            h.get(target.url("/").toString(), a.callback())
            // The Lua callback sees numbers as Long, so the code 403 arrives as 403L.
            assertEquals(listOf(403L, "请求被拦截"), a.await(2))
            h.head(target.url("/").toString(), a.callback())
            // head's callback takes four arguments, and the middle two are empty on a blocked
            // request.
            assertEquals(listOf(403L, "", "", "请求被拦截"), a.await(4))
        }
        assertEquals(0, target.requestCount)
    }

    @Test
    fun checkSSLReportsExpiryOrError() {
        // The validity window covers only the first 1,000,000 ms after the epoch, so the
        // certificate is long expired.
        val expired = HeldCertificate.Builder().addSubjectAlternativeName("localhost").validityInterval(0, 1_000_000).build()
        val platform = HttpsURLConnection.getDefaultSSLSocketFactory()
        // Swaps the JVM-wide default factory for one that trusts the expired certificate. The
        // platform factory is kept so it can be restored.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(expired.certificate).build().sslSocketFactory())
        try {
            MockWebServer().use {
                it.useHttps(HandshakeCertificates.Builder().heldCertificate(expired).build().sslSocketFactory())
                it.start()
                Detector(a).checkSSL(it.url("/").toString(), a.callback())
                // The callback receives true and the certificate's notAfter date.
                assertEquals(listOf(true, expired.certificate.notAfter), a.await(2))
            }
        } finally {
            // Restores the default in finally so that a failed assertion does not leave other
            // tests trusting the expired certificate.
            HttpsURLConnection.setDefaultSSLSocketFactory(platform)
        }
        // refusedUrl points at a closed port; switched to https, the connection fails before any
        // certificate is seen.
        Detector(a).checkSSL(refusedUrl().replace("http:", "https:"), a.callback())
        // The error arrives as a toast rather than through the callback, so the test waits for any
        // toast to appear.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("checkSSL: "))
    }
}
