/*
 * Tests LuaWallpaper on a Main activity built for each test: setting and reading the home and lock
 * wallpapers, saving bitmaps and wallpapers, and the size rules of blurBitmap. Each MediaStore
 * save is checked in two places. One is the ContentValues of every insert the shadow resolver
 * records. The other is the bytes written to output streams registered in advance for the expected
 * media URIs, whose real format mime reads back. One test lowers SDK_INT and then restores it, to
 * reach the branch that writes a plain file and asks for a media scan.
 */
package com.mirono

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore.MediaColumns
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers.setStaticField

/** Job 17: LuaWallpaper. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LuaWallpaperTest {
    private val a: LuaActivity = Robolectric.buildActivity(Main::class.java).setup().get()
    /**
     * The decoded bitmap is thrown away; only outMimeType, filled in as a side effect, is
     * returned, so it names the format the bytes were actually encoded in.
     */
    private fun mime(bytes: ByteArray) =
        BitmapFactory.Options().also { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it) }.outMimeType

    @Test fun setAndGetSystemAndLockWallpapers() {
        // The lock wallpaper reads null before anything is set, and again after only the home
        // wallpaper is set, so setWallpaper must leave the lock slot alone.
        assertNull(LuaWallpaper.getLockWallpaper(a))
        assertTrue(LuaWallpaper.setWallpaper(a, bitmap(7, 3, Color.RED)))
        assertEquals(Color.RED, LuaWallpaper.getWallpaper(a).getPixel(6, 2))
        assertNull(LuaWallpaper.getLockWallpaper(a))
        assertTrue(LuaWallpaper.setLockWallpaper(a, bitmap(5, 4)))
        // The widths tell the slots apart: lock takes the 5-wide bitmap while home keeps the
        // 7-wide one, and setAll then puts the 9-wide bitmap in both.
        assertEquals(5 to 7, LuaWallpaper.getLockWallpaper(a).width to LuaWallpaper.getWallpaper(a).width)
        assertTrue(LuaWallpaper.setAll(a, bitmap(9, 2)))
        assertEquals(9 to 9, LuaWallpaper.getLockWallpaper(a).width to LuaWallpaper.getWallpaper(a).width)
    }

    @Test fun savesGoToMediaStoreAsJpegOrPng() {
        val resolver = shadowOf(a.contentResolver)
        // The test expects the four inserts below to land on media ids 1 to 4 in order, so stream
        // n holds the bytes of save n.
        val outs = (1..4).map { ByteArrayOutputStream().also { o ->
            resolver.registerOutputStream(Uri.parse("content://media/external/images/media/$it"), o) } }
        // Saving the lock wallpaper before one exists makes no insert: the expected names start at
        // a.jpg, not none.jpg.
        LuaWallpaper.saveLockWallpaper(a, "none.jpg")
        LuaWallpaper.saveBitmap(a, bitmap(7, 3), "a.jpg")
        LuaWallpaper.saveBitmapPNG(a, bitmap(7, 3), "b.png")
        LuaWallpaper.setWallpaper(a, bitmap(6, 2))
        LuaWallpaper.setLockWallpaper(a, bitmap(5, 2))
        LuaWallpaper.saveWallpaper(a, "s.jpg")
        LuaWallpaper.saveLockWallpaper(a, "l.jpg")
        val saved = resolver.insertStatements.map { it.contentValues }
        assertEquals(listOf("a.jpg", "b.png", "s.jpg", "l.jpg"), saved.map { it.getAsString(MediaColumns.DISPLAY_NAME) })
        assertEquals(listOf(7, 7, 6, 5), saved.map { it.getAsInteger(MediaColumns.WIDTH) })
        assertEquals("Pictures/暮光/", saved[0].getAsString(MediaColumns.RELATIVE_PATH))
        val types = listOf("image/jpeg", "image/png", "image/jpeg", "image/jpeg")
        assertEquals(types, saved.map { it.getAsString(MediaColumns.MIME_TYPE) })
        // Compares each declared MIME type with the format decoded from its stream, so b.png must
        // really be PNG-encoded and the other three JPEG.
        assertEquals(types, outs.map { mime(it.toByteArray()) })
    }

    @Test fun saveBitmapForPathWritesJpegAndAsksForAScan() {
        // The file is written as JPEG even though its name ends in .png, under the external
        // storage root plus the given subfolder, and a scan broadcast names it.
        LuaWallpaper.saveBitmapForPath(a, bitmap(7, 3), "Twilight/shots", "x.png")
        val f = File(Environment.getExternalStorageDirectory(), "Twilight/shots/x.png")
        assertEquals("image/jpeg", mime(f.readBytes()))
        val scan = shadowOf(a.application).broadcastIntents.last()
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE to Uri.fromFile(f), scan.action to scan.data)
        setStaticField(Build.VERSION::class.java, "SDK_INT", 28) // below API 29 the written file is scanned
        // SDK_INT is reset in finally so a failing save cannot leave the lowered level behind; the
        // save lands as a file under Pictures/暮光/ and the last broadcast names that file.
        try { LuaWallpaper.saveBitmap(a, bitmap(7, 3), "o.jpg") } finally { setStaticField(Build.VERSION::class.java, "SDK_INT", 35) }
        val o = File(Environment.getExternalStorageDirectory(), "Pictures/暮光/o.jpg")
        assertEquals(Uri.fromFile(o), shadowOf(a.application).broadcastIntents.last().data)
    }

    /** RenderScript's natives do nothing under Robolectric: the size rules run, the blur itself does not. */
    @Test fun blurBitmapScalesLargeImagesDown() {
        // A 3072x2048 input comes back halved to 1536x1024, while 300x200 keeps its size, so the
        // halving starts somewhere between those two sizes.
        val big = LuaWallpaper.blurBitmap(a, bitmap(3072, 2048), 10f)
        assertEquals(1536 to 1024, big.width to big.height)
        val small = bitmap(300, 200)
        val blurred = LuaWallpaper.blurBitmap(a, small, 10f)
        assertEquals(300 to 200, blurred.width to blurred.height)
        // An unscaled result is still a new mutable bitmap rather than the input handed back.
        assertTrue(blurred !== small && blurred.isMutable)
    }
}
