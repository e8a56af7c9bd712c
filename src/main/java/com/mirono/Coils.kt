/*
 * Loads images into ImageViews and hands decoded images or their colour palettes to Lua callbacks
 * on the activity passed in. Most methods build a Coil ImageRequest and enqueue it on the shared
 * imageLoader, with an anonymous Target forwarding the result to a Lua function. asyncDecode,
 * extractColor and loadForSource instead run on the activity's lifecycleScope in Dispatchers.IO
 * and switch to Dispatchers.Main before calling Lua. Failures inside a callback are reported
 * through context.sendMsg, while failed loads through a Target are silently dropped.
 */
package com.mirono

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.widget.ImageView
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.lifecycleScope
import androidx.palette.graphics.Palette
import coil.Coil
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.decode.SvgDecoder
import coil.request.Disposable
import coil.request.ImageRequest
import coil.target.Target
import coil.util.CoilUtils
import com.luajava.LuaFunction
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request

class Coils(var context: LuaActivity) {
    /**
     * On API 28 and above ImageDecoderDecoder handles animated images, and below that GifDecoder
     * does. The SVG decoder is registered in both cases, so every request on this loader can
     * decode SVG data.
     */
    private var imageLoader: ImageLoader = ImageLoader.Builder(context).components {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            add(ImageDecoderDecoder.Factory())
        } else {
            add(GifDecoder.Factory())
        }
        add(SvgDecoder.Factory())
    }.build()

    /**
     * A client built with default settings, used only by loadForSource.
     */
    val client: OkHttpClient = OkHttpClient.Builder().build()

    fun loadWithReferer(view: ImageView, url: String, referer: String) {
        val request =
            ImageRequest.Builder(view.context).data(url).target(view).headers(
                Headers.Builder().add("Referer", referer).build()
            ).build()
        imageLoader.enqueue(request)
    }

    /**
     * The same Referer-header request as the overload above, except that default is shown in the
     * view when the load fails.
     */
    fun loadWithReferer(view: ImageView, url: String, referer: String, default: Drawable) {
        val request =
            ImageRequest.Builder(view.context).data(url).target(view).error(default).headers(
                Headers.Builder().add("Referer", referer).build()
            ).build()
        imageLoader.enqueue(request)
    }

    /**
     * Each map entry becomes one request header, so the header set matches the map exactly.
     */
    fun loadWithHeader(view: ImageView, url: String, headers: Map<String, String>) {
        val request =
            ImageRequest.Builder(view.context).data(url).target(view).headers(
                Headers.Builder().apply {
                    headers.forEach { (k, v) ->
                        add(k, v)
                    }
                }.build()
            ).build()
        imageLoader.enqueue(request)
    }

    /**
     * The returned Disposable lets the caller cancel the request, and data can be any type Coil
     * accepts, such as a URL string, a file or a resource.
     */
    fun load(view: ImageView, data: Any): Disposable {
        val request = ImageRequest.Builder(view.context).data(data).target(view).build()
        return imageLoader.enqueue(request)
    }

    fun fadeLoad(view: ImageView, data: Any): Disposable {
        val request = ImageRequest.Builder(view.context).data(data).target(view).crossfade(true)
            .build()
        return imageLoader.enqueue(request)
    }

    fun getDrawable(url: String, function: LuaFunction<*>) {
        // The callback fires only on success, because onError and onStart are empty, so a failed
        // load never reaches the Lua function.
        imageLoader.enqueue(ImageRequest.Builder(context).data(url).target(object : Target {
            override fun onError(error: Drawable?) {

            }

            override fun onStart(placeholder: Drawable?) {

            }

            override fun onSuccess(result: Drawable) {
                try {
                    function.call(result)
                } catch (e: Throwable) {
                    // An exception thrown inside the Lua function is caught here and reported
                    // rather than propagating into Coil.
                    context.sendMsg("图片加载发生异常：${e.message}")
                }
            }
        }).build())
    }

    fun getBitmap(byteArray: ByteArray, function: LuaFunction<*>) {
        // Decodes an in-memory byte array through the same loader, so GIF and SVG bytes are also
        // accepted.
        imageLoader.enqueue(ImageRequest.Builder(context).data(byteArray).target(object : Target {
            override fun onError(error: Drawable?) {

            }

            override fun onStart(placeholder: Drawable?) {

            }

            override fun onSuccess(result: Drawable) {
                // A BitmapDrawable already holds a bitmap, which is passed on directly; other
                // drawables, such as animated or vector results, are rendered into a new bitmap by
                // toBitmap.
                val bitmap = if (result is BitmapDrawable) {
                    result.bitmap
                } else {
                    result.toBitmap()
                }
                try {
                    function.call(bitmap)
                } catch (e: Throwable) {
                    context.sendMsg("图片加载发生异常：${e.message}")
                }
            }
        }).build())
    }

    /**
     * Identical to the byte-array overload except that the data is a URL string.
     */
    fun getBitmap(url: String, function: LuaFunction<*>) {
        imageLoader.enqueue(ImageRequest.Builder(context).data(url).target(object : Target {
            override fun onError(error: Drawable?) {

            }

            override fun onStart(placeholder: Drawable?) {

            }

            override fun onSuccess(result: Drawable) {
                val bitmap = if (result is BitmapDrawable) {
                    result.bitmap
                } else {
                    result.toBitmap()
                }
                try {
                    function.call(bitmap)
                } catch (e: Throwable) {
                    context.sendMsg("图片加载发生异常：${e.message}")
                }
            }
        }).build())
    }

    fun asyncDecode(url: String, function: LuaFunction<*>) {
        context.lifecycleScope.launch(Dispatchers.IO) {
            // Any string starting with "http" (including https) is fetched over the network;
            // anything else is treated as a local file path. A failed download or decode passes
            // null to the callback.
            val bitmap = if (url.startsWith("http")) {
                try {
                    // No referer or other headers are sent here, unlike the Coil-based loaders.
                    val connection = URL(url).openConnection() as HttpURLConnection
                    connection.doInput = true
                    connection.connect()
                    // decodeStream returns null for data it cannot decode, so that case also
                    // reaches the callback as null.
                    connection.inputStream.use { BitmapFactory.decodeStream(it) }
                } catch (e: IOException) {
                    null
                }
            } else {
                BitmapFactory.decodeFile(url)
            }
            // The callback runs on the main thread even though the decode ran on the IO
            // dispatcher.
            withContext(Dispatchers.Main) {
                try {
                    function.call(bitmap)
                } catch (e: Throwable) {
                    context.sendMsg("图片解码异常：${e.message}")
                }
            }
        }
    }

    /**
     * Missing palette colours default to 0, and a missing named swatch maps to null. Each swatch
     * becomes a map of its RGB, text colours, pixel population and HSL values. For example, a
     * Palette with no vibrant swatch yields "vibrant" to 0 and "vibrantSwatch" to null.
     */
    fun Bitmap.extract() = Palette.from(this).generate().run {
        mapOf(
            "vibrant" to getVibrantColor(0),
            "darkVibrant" to getDarkVibrantColor(0),
            "lightVibrant" to getLightVibrantColor(0),
            "muted" to getMutedColor(0),
            "darkMuted" to getDarkMutedColor(0),
            "lightMuted" to getLightMutedColor(0),
            "dominant" to getDominantColor(0),
            "vibrantSwatch" to vibrantSwatch?.run {
                mapOf(
                    "rgb" to rgb,
                    "titleTextColor" to titleTextColor,
                    "bodyTextColor" to bodyTextColor,
                    "population" to population,
                    "hsl" to hsl.toList()
                )
            },
            "darkMutedSwatch" to darkMutedSwatch?.run {
                mapOf(
                    "rgb" to rgb,
                    "titleTextColor" to titleTextColor,
                    "bodyTextColor" to bodyTextColor,
                    "population" to population,
                    "hsl" to hsl.toList()
                )
            },
            "lightMutedSwatch" to lightMutedSwatch?.run {
                mapOf(
                    "rgb" to rgb,
                    "titleTextColor" to titleTextColor,
                    "bodyTextColor" to bodyTextColor,
                    "population" to population,
                    "hsl" to hsl.toList()
                )
            },
            "swatches" to swatches.map {
                mapOf(
                    "rgb" to it.rgb,
                    "titleTextColor" to it.titleTextColor,
                    "bodyTextColor" to it.bodyTextColor,
                    "population" to it.population,
                    "hsl" to it.hsl.toList()
                )
            }
        )
    }

    fun extractColor(bitmap: Bitmap, function: LuaFunction<*>) {
        // Palette generation runs on the IO dispatcher, and only the result map is delivered on
        // the main thread.
        context.lifecycleScope.launch(Dispatchers.IO) {
            val result =
                Bitmap.createScaledBitmap(bitmap, bitmap.width, bitmap.height, true).extract()
            withContext(Dispatchers.Main) {
                try {
                    function.call(result)
                } catch (e: Throwable) {
                    context.sendMsg("图片取色回调异常：${e.message}")
                }
            }
        }
    }

    fun extractColor(url: String, function: LuaFunction<*>) {
        context.lifecycleScope.launch(Dispatchers.IO) {
            // A missing or undecodable file is reported through sendMsg, and the callback is then
            // not called.
            val bitmap = BitmapFactory.decodeFile(url) ?: return@launch context.sendMsg("图片取色异常：无法解码 $url")
            val result =
                Bitmap.createScaledBitmap(bitmap, bitmap.width, bitmap.height, true).extract()
            withContext(Dispatchers.Main) {
                try {
                    function.call(result)
                } catch (e: Throwable) {
                    context.sendMsg("图片取色回调异常：${e.message}")
                }
            }
        }
    }

    /**
     * Loads through Coil, then sets the bitmap on the view itself and passes both the bitmap and
     * its palette map to the Lua function.
     */
    fun loadForBitmapWithColor(view: ImageView, url: String, function: LuaFunction<*>) {
        imageLoader.enqueue(ImageRequest.Builder(context).data(url).target(object : Target {
            override fun onError(error: Drawable?) {
            }

            override fun onStart(placeholder: Drawable?) {
            }

            override fun onSuccess(result: Drawable) {
                try {
                    val bitmap = result.toBitmap()
                    view.setImageBitmap(bitmap)
                    // extract runs on a mutable ARGB_8888 copy, so palette generation reads a
                    // separate bitmap from the one now shown in the view.
                    function.call(
                        bitmap, bitmap.copy(
                            Bitmap.Config.ARGB_8888,
                            true
                        ).extract()
                    )
                } catch (e: Throwable) {
                    context.sendMsg("图片加载发生异常：${e.message}")
                }
            }
        }).build())
    }

    /**
     * Returns the Job from launch so the caller can cancel the download.
     */
    fun loadForSource(view: ImageView, url: String, function: LuaFunction<*>) =
        context.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(url).build()
                val response = client.newCall(request).execute()
                // OkHttp follows redirects by default, so this is the final URL after any
                // redirect, not necessarily the url passed in.
                val requestUrl = response.request.url.toString()
                // The whole body is read into memory and handed to Coil as bytes, whatever the
                // HTTP status.
                val data = response.body.bytes()
                withContext(Dispatchers.Main) {
                    // This uses Coil's shared loader for the view's context, not this class's
                    // imageLoader.
                    Coil.imageLoader(view.context).enqueue(
                        ImageRequest.Builder(view.context).data(data).target(view).build()
                    )
                    // Only IOException and IllegalArgumentException are caught here, so an
                    // exception thrown by the Lua function is not reported through sendMsg.
                    function.call(requestUrl, response.code)
                }
            } catch (e: IOException) {
                withContext(Dispatchers.Main) {
                    context.sendMsg("图片加载发生异常：${e.message}")
                }
            } catch (e: IllegalArgumentException) {
                // A malformed url is reported the same way.
                withContext(Dispatchers.Main) {
                    context.sendMsg("图片加载发生异常：${e.message}")
                }
            }
        }

    /**
     * Delegates with no User-Agent, so only the Referer header can be set.
     */
    fun loadForBitmap(view: ImageView, url: String, referer: String?, function: LuaFunction<*>) {
        loadForBitmap(view, url, referer, null, function)
    }

    fun loadForBitmap(
        view: ImageView,
        url: String,
        referer: String?,
        ua: String?,
        function: LuaFunction<*>
    ) {
        imageLoader.enqueue(ImageRequest.Builder(context).data(url).target(object : Target {
            override fun onError(error: Drawable?) {
            }

            override fun onStart(placeholder: Drawable?) {
            }

            override fun onSuccess(result: Drawable) {
                try {
                    val bitmap = result.toBitmap()
                    view.setImageBitmap(bitmap)
                    function.call(bitmap)
                } catch (e: Throwable) {
                    context.sendMsg("图片加载发生异常：${e.message}")
                }
            }
        }).headers(Headers.Builder().apply {
            // A null referer or ua means that header is left out, so an empty Headers object is
            // sent when both are null.
            if (referer != null)
                this.add("Referer", referer)
            if (ua != null)
                this.add("User-Agent", ua)
        }.build()).build())
    }

    fun clear(view: ImageView) {
        // Cancels any request Coil has attached to this view.
        CoilUtils.dispose(view)
    }
}
