/*
 * Tests Coils, an image loader bound to a LuaActivity, against a MockWebServer that starts when
 * each test instance is built. The dispatcher serves generated PNG, JPEG and GIF bytes and an
 * inline SVG by path suffix, redirects /moved to /a.jpg, and answers anything else with 404. Each
 * load can therefore be checked by the size of the drawable it shows. Tests start loads from Lua
 * or Kotlin and wait through idleUntil or the cb/args callback pair. headers() drains the recorded
 * requests so Referer, User-Agent and custom headers can be inspected. tearDown closes the server
 * after every test.
 */
package com.mirono

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.ViewGroup.LayoutParams
import android.widget.ImageView
import coil.drawable.CrossfadeDrawable
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Jobs 6 and 7: Coils loads PNG, JPEG, GIF and SVG served locally; Palette colours. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoilsTest {
    /**
     * Built with ImageIO because Bitmap.CompressFormat has no GIF encoder; image type 1 is
     * BufferedImage.TYPE_INT_RGB, and the 6-pixel width is what the GIF assertions look for.
     */
    private val gif = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(6, 5, 1), "gif", it) }.toByteArray()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val p = request.url.encodedPath
                val r = MockResponse.Builder()
                return when {
                    // The Location is relative, so a client following it must resolve it against
                    // the server; loadForSource expects the absolute /a.jpg URL afterwards.
                    p == "/moved" -> r.code(302).addHeader("Location", "/a.jpg")
                    // The PNG is 10 wide and the JPEG 12 wide, so a shown width tells which
                    // response was decoded.
                    p.endsWith(".png") -> r.body(Buffer().write(image(10, 20)))
                    p.endsWith(".jpg") -> r.body(Buffer().write(image(12, 20, Bitmap.CompressFormat.JPEG)))
                    p.endsWith(".gif") -> r.body(Buffer().write(gif))
                    // Sent with an explicit image/svg+xml type and an 8x9 document holding a
                    // single rect.
                    p.endsWith(".svg") -> r.addHeader("Content-Type", "image/svg+xml")
                        .body("<svg xmlns='http://www.w3.org/2000/svg' width='8' height='9'><rect width='8' height='9'/></svg>")
                    else -> r.code(404)
                }.build()
            }
        }
        start()
    }
    /**
     * Field initialisers run in order, so the server has started before the activity and Coils are
     * created.
     */
    private val a: LuaActivity = Robolectric.buildActivity(Main::class.java).setup().get()
    private val coils = Coils(a)

    @After fun tearDown() = server.close()

    private fun url(p: String) = server.url(p).toString()
    private fun view() = ImageView(a).also { a.addContentView(it, LayoutParams(64, 64)) }
    /**
     * Polls the main looper until a drawable is set; on timeout idleUntil throws an AssertionError
     * naming "image".
     */
    private fun shown(v: ImageView): Drawable { idleUntil("image") { v.drawable != null }; return v.drawable }
    /**
     * requestCount is read once, so exactly that many recorded requests are taken; associate keeps
     * the last request's headers when a path repeats.
     */
    private fun headers() = List(server.requestCount) { server.takeRequest() }.associate { it.url.encodedPath to it.headers }

    @Test fun luaScriptLoadsImages() {
        a.luaState.doString("""
            local ids = {}
            activity:setContentView(loadlayout({luajava.bindClass("android.widget.ImageView"), id = "img",
              layout_width = "fill", layout_height = "fill"}, ids))
            local coils = luajava.newInstance("com.mirono.Coils", activity)
            coils:load(ids.img, "${url("/a.png")}")
            coils:getBitmap("${url("/b.jpg")}", function(b) width = b:getWidth() end)
            img = ids.img""")
        // The Lua global img is the ImageView that loadlayout put in the ids table.
        val d = shown(a.luaState.doString("return img") as ImageView)
        assertEquals(10 to 20, d.intrinsicWidth to d.intrinsicHeight)
        // The getBitmap callback sets the global width; Lua integers come back as Long, hence 12L.
        idleUntil("bitmap") { a.luaState.doString("return width") == 12L }
    }

    @Test fun loadFormsShowEachFormatAndSendHeaders() {
        // Five separate 64x64 views, each added to the content, so every load form has its own
        // target.
        val (gv, sv, rv, hv, ev) = List(5) { view() }
        coils.load(gv, url("/a.gif"))
        coils.fadeLoad(sv, url("/b.svg"))
        coils.loadWithReferer(rv, url("/c.png"), "http://ref/")
        coils.loadWithHeader(hv, url("/d.jpg"), mapOf("X-Token" to "t1"))
        val error = ColorDrawable(1)
        // /gone falls through to the 404 branch, so the supplied error drawable itself, checked
        // with assertSame, must be what gets shown.
        coils.loadWithReferer(ev, url("/gone"), "http://ref/", error)
        assertEquals(6, shown(gv).intrinsicWidth)
        // fadeLoad is told apart from plain load by the CrossfadeDrawable it leaves in the view.
        assertTrue(shown(sv) is CrossfadeDrawable)
        assertEquals(10, shown(rv).intrinsicWidth)
        assertEquals(12, shown(hv).intrinsicWidth)
        assertSame(error, shown(ev))
        val h = headers()
        assertEquals("http://ref/", h["/c.png"]!!["Referer"])
        assertEquals("t1", h["/d.jpg"]!!["X-Token"])
    }

    @Test fun loadForBitmapSendsRefererAndUserAgent() {
        val v = view()
        // args waits until the callback has stored its bitmap; the test then checks that the same
        // instance was set on the view.
        coils.loadForBitmap(v, url("/a.png"), "http://ref/", "Twilight/1", a.cb("b"))
        val b = a.args("b")[0] as Bitmap
        assertSame(b, (v.drawable as BitmapDrawable).bitmap)
        val h = headers()["/a.png"]!!
        assertEquals("http://ref/" to "Twilight/1", h["Referer"] to h["User-Agent"])
    }

    @Test fun loadForSourceGivesFinalUrlAndCodeOnMainThread() {
        val v = view()
        val f = a.luaState.doString("return function(...) src = table.pack(...) " +
            "th = luajava.bindClass('java.lang.Thread'):currentThread() end")
        coils.loadForSource(v, url("/moved"), f as com.luajava.LuaFunction<*>)
        // The callback gets the URL after the redirect and status 200 as a Long, because Lua
        // integers arrive as Long.
        assertEquals(listOf(url("/a.jpg"), 200L), a.args("src"))
        // The Lua function recorded the thread it ran on, which must be the test's main thread.
        assertSame(Thread.currentThread(), a.luaState.doString("return th"))
        assertEquals(12, shown(v).intrinsicWidth)
        // Nothing listens on port 1 of the loopback address, so the request fails and a toast with
        // the error prefix is expected.
        coils.loadForSource(v, "http://127.0.0.1:1/x", f)
        idleUntil("toast") { ShadowToast.getTextOfLatestToast()?.startsWith("图片加载发生异常") == true }
        // A string that is not a URL also ends in a toast, and its text ends with the input.
        coils.loadForSource(v, "bad", f)
        idleUntil("bad") { ShadowToast.getTextOfLatestToast()?.endsWith("bad") == true }
    }

    /**
     * getBitmap takes either a URL or raw bytes, and asyncDecode takes either a URL or a file
     * path.
     */
    @Test fun getDrawableGetBitmapAndAsyncDecode() {
        val jpg = File(a.cacheDir, "b.jpg").apply { writeBytes(image(12, 20, Bitmap.CompressFormat.JPEG)) }
        val bad = File(a.cacheDir, "bad.png").apply { writeText("no image") }
        coils.getDrawable(url("/a.gif"), a.cb("d"))
        coils.getBitmap(url("/b.png"), a.cb("u"))
        coils.getBitmap(jpg.readBytes(), a.cb("y"))
        coils.asyncDecode(url("/c.png"), a.cb("h"))
        coils.asyncDecode(jpg.path, a.cb("f"))
        coils.asyncDecode(bad.path, a.cb("x"))
        coils.asyncDecode(url("/gone"), a.cb("g"))
        assertEquals(6, (a.args("d")[0] as Drawable).intrinsicWidth)
        // Widths 10 and 12 show the PNG and JPEG sources, in the order u, y, h, f.
        assertEquals(listOf(10, 12, 10, 12), listOf("u", "y", "h", "f").map { (a.args(it)[0] as Bitmap).width })
        // An undecodable file and a 404 both call back once with a single nil, seen here as
        // listOf(null).
        assertEquals(listOf(null), a.args("x"))
        assertEquals(listOf(null), a.args("g"))
    }

    @Test fun clearCancelsTheViewsRequest() {
        val v = view()
        val d = coils.load(v, url("/a.png"))
        coils.clear(v)
        // clear cancels the job that load returned at once; the test then waits for the job to
        // complete and checks that no drawable was set.
        assertTrue(d.job.isCancelled)
        idleUntil("end") { d.job.isCompleted }
        assertNull(v.drawable)
    }

    @Test fun coloursComeAsPaletteMapWithTheOneColourDominant() {
        val png = File(a.cacheDir, "c.png").apply { writeBytes(image(20, 20)) }
        val v = view()
        coils.extractColor(bitmap(20, 20), a.cb("b"))
        coils.extractColor(png.path, a.cb("p"))
        coils.loadForBitmapWithColor(v, url("/a.png"), a.cb("l"))
        // A missing file is reported through a toast that contains the file name.
        coils.extractColor(File(a.cacheDir, "none.png").path, a.cb("n"))
        idleUntil("n") { ShadowToast.getTextOfLatestToast()?.contains("none.png") == true }
        // Three colour sources are checked: a bitmap, a file path and a network load;
        // loadForBitmapWithColor passes the bitmap first and the palette map second.
        for (m in listOf(a.args("b")[0], a.args("p")[0], a.args("l")[1]).map { it as Map<*, *> }) {
            assertEquals(SHADE, m["dominant"])
            // A one-colour image yields exactly one swatch, whose rgb must equal the dominant
            // colour.
            assertEquals(SHADE, (m["swatches"] as List<*>).map { (it as Map<*, *>)["rgb"] }.single())
        }
        assertSame(a.args("l")[0], (v.drawable as BitmapDrawable).bitmap)
    }
}
