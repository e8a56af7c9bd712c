// Stands in for me.shouheng.compress (Shouheng88's Compressor; no registry serves it here): Compress.with,
// setQuality, the concrete { } scale options, getBitmap() and get(dispatcher), which scale the image and
// re-encode it as JPEG at the quality.
package me.shouheng.compress

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class Compress private constructor(internal val context: Context, internal val file: File) {

    internal var quality = 75

    fun setQuality(quality: Int): Compress {
        this.quality = quality.coerceIn(0, 100)
        return this
    }

    companion object {
        @JvmStatic
        fun with(context: Context, file: File): Compress = Compress(context, file)
    }
}

fun Compress.concrete(options: Concrete.() -> Unit): Concrete = Concrete(this).apply(options)

class Concrete internal constructor(private val compress: Compress) {

    private var scaleMode = 0
    private var ignoreIfSmaller = true

    /** The side brought to [MAX_SIDE] pixels: 0 the longer, 1 the shorter, 2 the width, 3 the height. */
    fun withScaleMode(mode: Int): Concrete {
        scaleMode = mode
        return this
    }

    /** When true, an image whose side is already within [MAX_SIDE] keeps its size instead of growing. */
    fun withIgnoreIfSmaller(ignore: Boolean): Concrete {
        ignoreIfSmaller = ignore
        return this
    }

    fun getBitmap(): Bitmap {
        val bytes = encode()
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /** Writes the compressed image to a new JPEG file in the context's cache folder. */
    suspend fun get(dispatcher: CoroutineDispatcher): File = withContext(dispatcher) {
        val bytes = encode()
        val out = File(compress.context.cacheDir, "${compress.file.nameWithoutExtension}_${System.currentTimeMillis()}.jpg")
        out.writeBytes(bytes)
        out
    }

    private fun encode(): ByteArray {
        val path = compress.file.path
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        val width = bounds.outWidth
        val height = bounds.outHeight
        if (width <= 0 || height <= 0) throw IOException("Cannot decode image: $path")
        val side = when (scaleMode) {
            1 -> min(width, height)
            2 -> width
            3 -> height
            else -> max(width, height)
        }
        var scale = MAX_SIDE.toFloat() / side
        if (ignoreIfSmaller && scale > 1f) scale = 1f
        var sample = 1
        while (sample * 2 * scale <= 1f) sample *= 2
        val decoded = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IOException("Cannot decode image: $path")
        val scaled = Bitmap.createScaledBitmap(
            decoded,
            max(1, (width * scale).roundToInt()),
            max(1, (height * scale).roundToInt()),
            true
        )
        val stream = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, compress.quality, stream)
        return stream.toByteArray()
    }

    private companion object {
        const val MAX_SIDE = 1280
    }
}
