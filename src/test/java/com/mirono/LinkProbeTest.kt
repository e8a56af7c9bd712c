/*
 * Tests LuaCoding.getFinalUrl and isVideoUrlPlayable against a MockWebServer. The dispatcher
 * redirects /r to /v, sets Content-Type from the types map and otherwise uses text/html, and
 * returns 404 only for /gone.mp4. Bodies are sent only when a Range header is present and are cut
 * to the last byte that range asks for. /big ignores Range and throttles a large body. Results
 * come back through a Lua callback and are collected with await, and the server is closed after
 * each test.
 */
package com.mirono

import com.ralvenix.network.await
import com.ralvenix.network.callback
import com.ralvenix.network.refusedUrl
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 9: LuaCoding.getFinalUrl and isVideoUrlPlayable against a local server that honours Range. */
@RunWith(RobolectricTestRunner::class)
class LinkProbeTest {
    private val a: LuaActivity = Robolectric.buildActivity(Main::class.java).setup().get()
    /**
     * Only these paths get a media type; every other path is served as text/html.
     */
    private val types = mapOf("/v" to "video/mp4", "/m" to "application/vnd.apple.mpegurl", "/list" to "text/plain")
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.url.encodedPath
                if (path == "/r") return MockResponse.Builder().code(302).setHeader("Location", "/v").build()
                // For "bytes=0-4095" the text after '-' parses to 4095, and body.take(4096)
                // returns the whole short body; "bytes=0-0" returns the single character "#".
                val last = request.headers["Range"]?.substringAfter('-')?.toInt()
                // Without a Range header the body is empty; with one, 50000 bytes trickle out at
                // 5000 a second, so a full read would take about 10 seconds.
                if (path == "/big") return MockResponse.Builder().setHeader("Content-Type", "application/octet-stream")
                    .body(if (last == null) "" else "x".repeat(50000)).throttleBody(5000, 1, TimeUnit.SECONDS).build() // ignores Range
                val body = if (path == "/list") "#EXTM3U\n#EXTINF:1,\na.ts\n" else "<html></html>"
                return MockResponse.Builder().code(if (path == "/gone.mp4") 404 else 200)
                    .setHeader("Content-Type", types[path] ?: "text/html")
                    .body(if (last == null) "" else body.take(last + 1)).build()
            }
        }
        start()
    }

    @After
    fun close() = server.close()

    @Test
    fun finalUrlFollowsRedirects() {
        LuaCoding.getFinalUrl(a, server.url("/r").toString(), a.luaState.doString("return function(...) got = {...} " +
            "th = luajava.bindClass('java.lang.Thread'):currentThread() end") as com.luajava.LuaFunction<*>)
        // The callback receives the URL after the redirect to /v, with status 200.
        assertEquals(listOf(server.url("/v").toString(), 200L), a.await(2))
        // The Lua function stored its current thread, which must be the test thread.
        assertEquals(Thread.currentThread(), a.luaState.doString("return th"))
    }

    @Test
    fun finalUrlAloneOnFailure() {
        val url = refusedUrl()
        LuaCoding.getFinalUrl(a, url, a.callback())
        // A refused connection and an unparsable URL both return the input URL unchanged, with nil
        // for the code.
        assertEquals(listOf(url, null), a.await(2))
        LuaCoding.getFinalUrl(a, "bad", a.callback())
        assertEquals(listOf("bad", null), a.await(2))
        LuaCoding.isVideoUrlPlayable(a, "bad", a.callback())
        // An unparsable URL is not playable and reports code 0.
        assertEquals(listOf(false, 0L), a.await(2))
    }

    @Test
    fun playableByMimeExtensionOrPlaylistBody() {
        // In order, /v is typed video and /m an HLS playlist type, /clip.mkv is served as
        // text/html but has a video extension, /list is plain text whose body starts with #EXTM3U,
        // /page is HTML, /gone.mp4 returns 404, and /big is an octet stream.
        val verdicts = listOf("/v", "/m", "/clip.mkv", "/list", "/page", "/gone.mp4", "/big").map {
            LuaCoding.isVideoUrlPlayable(a, server.url(it).toString(), a.callback())
            a.await(2)
        }
        assertEquals(listOf(listOf(true, 200L), listOf(true, 200L), listOf(true, 200L), listOf(true, 200L),
            listOf(false, 200L), listOf(false, 404L), listOf(false, 200L)), verdicts)
        val listRanges = List(server.requestCount) { server.takeRequest() }
            .filter { it.url.encodedPath == "/list" }.map { it.headers["Range"] }
        // /list is asked for three times: once with no Range, then one byte, then the first 4096
        // bytes, which is where the playlist body is read.
        assertEquals(listOf(null, "bytes=0-0", "bytes=0-4095"), listRanges)
    }
}
