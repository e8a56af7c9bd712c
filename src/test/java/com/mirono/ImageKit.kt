package com.mirono

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.luajava.LuaFunction
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** One colour whose channels survive Palette's 5-bit quantizing unchanged. */
const val SHADE = 0xFF3050A0.toInt()

fun bitmap(w: Int, h: Int, color: Int = SHADE): Bitmap =
    Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

fun image(w: Int, h: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG): ByteArray =
    ByteArrayOutputStream().also { bitmap(w, h).compress(format, 90, it) }.toByteArray()

/** Idles the main looper until done, for up to about 10 s. */
fun idleUntil(what: String, done: () -> Boolean) {
    repeat(1000) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }
    throw AssertionError("timed out waiting for $what")
}

/** A Lua function that keeps its arguments in the global [name]. */
fun LuaActivity.cb(name: String) =
    luaState.doString("return function(...) $name = table.pack(...) end") as LuaFunction<*>

/** The arguments the function made by [cb] was called with. */
fun LuaActivity.args(name: String): List<Any?> {
    var t: Map<*, *>? = null
    idleUntil(name) { t = luaState.doString("return $name") as Map<*, *>?; t != null }
    return (1..t!!["n"] as Long).map { t!![it] }
}
