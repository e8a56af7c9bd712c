/*
 * Holds the package's shared Robolectric test helpers and tests the Http client against local
 * MockWebServer instances, both from Lua chunks and from Kotlin. callback() makes a Lua function
 * that stores its arguments in the global got. Http calls that function, and await() idles the
 * main looper until got is set, then reads it and clears it. Each test gets a fresh activity and a
 * fresh dispatching server, which the @After method closes.
 */
package com.ralvenix.network

import android.os.Looper
import com.luajava.LuaFunction
import com.mirono.LuaActivity
import com.mirono.Main
import java.io.File
import java.net.ServerSocket
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Idles the main looper until done() holds, for at most 10 s. */
internal fun idleUntil(done: () -> Boolean) {
    // A 10,000 ms deadline. On timeout the loop simply ends, and the caller's assertion reports
    // the failure.
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        // Runs the tasks posted to the main looper, where the callbacks are delivered. The sleep
        // gives background request threads time to finish.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** A Lua function that keeps its arguments in the global got. */
internal fun LuaActivity.callback() = luaState.doString("return function(...) got = {...} end") as LuaFunction<*>

/** The first n arguments of the next call of callback() (or of a function setting got). */
internal fun LuaActivity.await(n: Int): List<Any?> {
    // Waits until some call has set got.
    idleUntil { luaState.doString("return got") != null }
    // Reading and clearing got in one chunk makes the next await wait for a new call. The cast and
    // the Long keys expect the Lua table as a Map keyed by Lua's integer indexes.
    val got = luaState.doString("local g = got; got = nil; return g") as Map<*, *>
    // Indexes 1 to n; an absent argument gives null. await(0) returns an empty list but still
    // waits for a call and clears got.
    return (1..n).map { got[it.toLong()] }
}

/**
 * Binds port 0 to get a free port and closes it at once, so nothing listens there and connecting
 * is refused.
 */
internal fun refusedUrl() = "http://localhost:${ServerSocket(0).use { it.localPort }}/"

/**
 * Summarises a request with absent parts printed as "null"; for example, a GET with header A = 1
 * and no body gives "GET null null 1".
 */
private fun RecordedRequest.line() = "$method ${body?.utf8()} ${headers["Content-Type"]} ${headers["A"]}"

/** Job 4: the Lua HTTP client against local servers. */
@RunWith(RobolectricTestRunner::class)
class HttpTest {
    private val a: LuaActivity = Robolectric.buildActivity(Main::class.java).setup().get()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // /r answers 302 pointing to /f. /f has no body but reports video/mp4 and
            // Content-Length 42. Every other path gets "ok".
            override fun dispatch(request: RecordedRequest) = when (request.url.encodedPath) {
                "/r" -> MockResponse.Builder().code(302).setHeader("Location", "/f").build()
                "/f" -> MockResponse.Builder().setHeader("Content-Type", "video/mp4").setHeader("Content-Length", 42).build()
                else -> MockResponse(body = "ok")
            }
        }
        start()
    }

    @After
    fun close() = server.close()

    @Test
    fun luaGetCallsBackOnMainThread() {
        // The Lua callback itself checks whether it runs on the main looper's thread.
        a.luaState.doString("""
            local Http = luajava.bindClass("com.ralvenix.network.Http")
            luajava.new(Http, activity):get("${server.url("/a")}", function(code, body)
              got = {code, body, activity:getMainLooper():isCurrentThread()}
            end)""")
        assertEquals(listOf(200L, "ok", true), a.await(3))
    }

    @Test
    fun formsSendMethodBodyTypeAndHeaders() {
        // The nine asynchronous calls use a no-op callback. executeGet is synchronous and returns
        // the body, here "ok".
        val sync = a.luaState.doString("""
            local h, u, cb = luajava.new(luajava.bindClass("com.ralvenix.network.Http"), activity), "${server.url("/")}", function() end
            h:get(u.."g1", {A = "1"}, cb)
            h:get(u.."g2", 1, 2, cb)
            h:get(u.."g3", 1, 2, 3, cb)
            h:post(u.."p1", "a=1&b=2", cb)
            h:post(u.."p2", "a=1=2&b&", {A = "2"}, cb)
            h:post(u.."p3", h:jsonToBody('{"x":1}'), nil, cb)
            h:textPost(u.."t1", "hi", cb)
            h:textPost(u.."t2", "hi", {A = "3"}, cb)
            h:put(u.."u1", '{"y":2}', cb)
            return h:executeGet(u.."e1")""")
        assertEquals("ok", sync)
        // The asynchronous requests can finish in any order, so the test waits for all ten and
        // then keys them by path.
        idleUntil { server.requestCount == 10 }
        val form = "application/x-www-form-urlencoded"
        val json = "application/json; charset=utf-8"
        val text = "text/plain; charset=utf-8"
        // The extra number arguments on g2 and g3 add no headers. For p2, "a=1=2&b&" splits each
        // pair at its first "=", so "1=2" is encoded as 1%3D2, "b" becomes "b=", and the empty
        // trailing pair is dropped.
        assertEquals(mapOf(
            "/g1" to "GET null null 1", "/g2" to "GET null null null", "/g3" to "GET null null null",
            "/p1" to "POST a=1&b=2 $form null", "/p2" to "POST a=1%3D2&b= $form 2", "/p3" to "POST {\"x\":1} $json null",
            "/t1" to "POST hi $text null", "/t2" to "POST hi $text 3", "/u1" to "PUT {\"y\":2} $json null",
            "/e1" to "GET null null null"
        ), (1..10).associate { server.takeRequest().run { url.encodedPath to line() } })
    }

    @Test
    fun headRedirectAndRefusedConnection() {
        val h = Http(a)
        h.head(server.url("/r").toString(), a.callback())
        // head follows the redirect and reports the final response's code, type, length and URL.
        assertEquals(listOf(200L, "video/mp4", "42", server.url("/f").toString()), a.await(4))
        h.getRedirectUrl(server.url("/r").toString(), a.callback())
        // getRedirectUrl reports the code, then the URL reached, then the URL requested.
        assertEquals(listOf(200L, server.url("/f").toString(), server.url("/r").toString()), a.await(3))
        h.get(refusedUrl(), a.callback())
        val (code, message) = a.await(2)
        // A connection failure is reported as code 403, with the exception text as the message.
        assertEquals(403L, code)
        assertTrue(message.toString(), (message as String).contains("Failed to connect"))
    }

    @Test
    fun uploadImageSendsMultipartFile() {
        val image = File(a.cacheDir, "a.png").apply { writeText("PNGDATA") }
        // The map's entries are sent as request headers, as the check of A = 4 below shows.
        Http(a).uploadImage(server.url("/up").toString(), image.path, mapOf("A" to "4"), a.callback())
        assertEquals(listOf(200L, "ok"), a.await(2))
        val request = server.takeRequest()
        assertTrue(request.headers["Content-Type"]!!.startsWith("multipart/form-data; boundary="))
        assertEquals("4", request.headers["A"])
        val body = request.body!!.utf8()
        // The file goes in a part named "file" that carries its file name and an image/png type,
        // followed by the raw content.
        assertTrue(body, body.contains("name=\"file\"; filename=\"a.png\"\r\nContent-Type: image/png\r\n"))
        assertTrue(body.contains("\r\n\r\nPNGDATA\r\n"))
    }

    @Test
    fun unsafeCallsRejectSelfSignedHttps() {
        MockWebServer().use { tls ->
            tls.useHttps(HandshakeCertificates.Builder().heldCertificate(HeldCertificate.Builder().build()).build().sslSocketFactory())
            tls.enqueue(MockResponse(body = "s"))
            tls.start()
            val h = Http(a)
            h.unsafeGet(tls.url("/").toString(), a.callback())
            assertEquals(403L, a.await(1)[0])
            // The handshake fails, so the server records no request.
            assertEquals(0, tls.requestCount)
            h.unsafeGet(server.url("/").toString(), a.callback())
            assertEquals(listOf(200L, "ok"), a.await(2))
            h.unsafePost(server.url("/").toString(), "{}", a.callback())
            // await(0) only waits for the callback and clears got, so the next call's result is
            // not mixed with this one.
            a.await(0)
            h.unsafePost(server.url("/").toString(), "a=1", mapOf("A" to "5"), a.callback())
            a.await(0)
            // A "{}" body is sent as JSON, while "a=1" is sent as a form together with header A.
            assertEquals(listOf("GET null null null", "POST {} application/json; charset=utf-8 null",
                "POST a=1 application/x-www-form-urlencoded 5"), List(3) { server.takeRequest().line() })
        }
    }
}
