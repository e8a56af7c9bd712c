/*
 * Tests LuaCoding.compressImage on a 2000x1000 PNG written into the activity's files directory for
 * each test. One form decodes into an ImageView, and the test polls until the view has a drawable.
 * The other form writes into a folder and reports through two Lua callbacks, the error one first
 * and then the success one. Their arguments are read back with args.
 */
package com.mirono

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.ImageView
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Job 10: LuaCoding.compressImage into an ImageView and into an output folder. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CompressImageTest {
    private val a: LuaActivity = Robolectric.buildActivity(Main::class.java).setup().get()
    private val input = File(a.filesDir, "big.png").apply { writeBytes(image(2000, 1000)) }

    @Test fun compressIntoImageView() {
        val v = ImageView(a)
        LuaCoding.compressImage(a, 0, 80, input.path, v)
        idleUntil("image") { v.drawable != null }
        val b = (v.drawable as BitmapDrawable).bitmap
        // The output keeps the input's 2:1 ratio at 1280 by 640.
        assertEquals(1280 to 640, b.width to b.height)
    }

    @Test fun compressIntoFolderCallsOnSuccessOrOnError() {
        val out = File(a.filesDir, "out").apply { mkdirs() }
        LuaCoding.compressImage(a, 0, 80, input.path, out.path, a.cb("e"), a.cb("ok"))
        val f = a.args("ok")[0] as File
        assertEquals(out, f.parentFile)
        // The output is JPEG even though the input was PNG; decodeFile fills outMimeType from the
        // written file.
        assertEquals("image/jpeg", BitmapFactory.Options().also { BitmapFactory.decodeFile(f.path, it) }.outMimeType)
        val scan = shadowOf(a.application).broadcastIntents.last()
        // After writing, a media scanner broadcast is sent for the output file's URI.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE to Uri.fromFile(f), scan.action to scan.data)
        val shm = File("/dev/shm/t23").apply { mkdirs() } // another volume than the cache
        LuaCoding.compressImage(a, 0, 80, input.path, shm.path, a.cb("e3"), a.cb("ok3"))
        // Writing to another volume must still produce an existing file.
        assertTrue((a.args("ok3")[0] as File).exists())
        shm.deleteRecursively()

        // A missing input goes to the error callback, with the path in the message.
        LuaCoding.compressImage(a, 0, 80, File(a.filesDir, "missing.png").path, out.path, a.cb("e2"), a.cb("ok2"))
        assertTrue((a.args("e2")[0] as String).contains("missing.png"))
    }
}
