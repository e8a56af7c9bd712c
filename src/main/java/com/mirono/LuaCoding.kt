/*
 * Exposes helpers to Lua scripts running in a LuaActivity: text encoders and decoders, image
 * compression, a redirect resolver, a video-playability probe, and a DLNA cast dialog. Network and
 * compression work runs in coroutines on the activity's lifecycleScope, and results are handed to
 * Lua callbacks on the main thread. The playability check chains fetchHeadOrRange, which turns
 * each response into a HeadResult, with isPlayableVideoResponse deciding after each request
 * whether to stop. deviceCast connects a CastDeviceAdapter to device-registry listeners that are
 * registered when the dialog is built and removed when it is dismissed.
 */
package com.mirono

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.cast.dlna.demo.CastObject
import com.android.cast.dlna.dmc.DLNACastManager
import com.android.cast.dlna.dmc.OnDeviceRegistryListener
import com.android.cast.dlna.dmc.control.ICastInterface
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textview.MaterialTextView
import com.luajava.LuaFunction
import com.ralvenix.codec.Base16384
import com.takwolf.morsecoder.MorseCoder
import com.twilight.R
import kotlin.io.encoding.Base64
import java.io.File
import java.io.IOException
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.shouheng.compress.Compress
import me.shouheng.compress.concrete
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.fourthline.cling.model.meta.Device
import org.komputing.kbase58.decodeBase58
import org.komputing.kbase58.encodeToBase58String

object LuaCoding {

    /**
     * Built on first use and shared by getFinalUrl and every probe request. OkHttp follows
     * redirects by default, so response.request is the last hop.
     */
    val client: OkHttpClient by lazy { OkHttpClient.Builder().build() }
    /**
     * Created on first use and shared by encodeToMorse and decodeFromMorse.
     */
    val morseCoder by lazy { MorseCoder() }
    private val videoMimeTypes = setOf(
        "application/vnd.apple.mpegurl",
        "application/x-mpegurl",
        "application/mpegurl",
        "application/dash+xml",
        "application/vnd.ms-sstr+xml",
        "audio/mpegurl",
        "audio/x-mpegurl"
    )
    /**
     * Content types too generic to judge from. When the one-byte probe returns one of these, or no
     * type at all, the 4 KB sample is fetched.
     */
    private val probeableMimeTypes = setOf(
        "text/plain",
        "application/octet-stream",
        "binary/octet-stream"
    )
    /**
     * Lowercase extensions matched against extractUrlExtension, so ".../movie.MP4?x=1" matches as
     * "mp4".
     */
    private val videoExtensions = setOf(
        "mp4", "m4v", "mkv", "avi", "mov", "flv", "webm", "mpg", "mpeg",
        "ts", "m2ts", "3gp", "3gpp", "3g2", "m3u8", "mpd", "ism", "ismv", "f4v"
    )

    /**
     * Snapshot of one response. bodySample stays empty for HEAD requests and holds at most the
     * peeked bytes for GET probes.
     */
    internal data class HeadResult(
        val code: Int,
        val contentType: String,
        val finalUrl: String,
        val bodySample: String = ""
    )

    /**
     * On success the callback gets (finalUrl, code). On a network or URL-format failure it gets
     * only the original url, with no status code.
     */
    fun getFinalUrl(
        context: LuaActivity,
        url: String,
        callback: LuaFunction<*>
    ) {
        // Runs on the IO dispatcher because execute() blocks. The job is tied to the activity
        // lifecycle and is cancelled when the activity is destroyed.
        context.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // 创建一个HEAD请求，因为我们只想要获取重定向后的URL，不需要响应体
                val request = Request.Builder()
                    .url(url)
                    .head()
                    .build()

                // HTTP error statuses such as 404 do not throw. They are reported through
                // finalUrlCode like any other code.
                val response = client.newCall(request).execute()
                val finalUrlCode = response.code
                val finalUrl = response.request.url.toString()
                // The response is closed before switching to the main thread so the connection is
                // released.
                response.close()
                // 返回两个值：最终URL和状态码，回调在主线程执行
                withContext(Dispatchers.Main) { callback.call(finalUrl, finalUrlCode) }
            } catch (e: IOException) {
                e.printStackTrace()
                withContext(Dispatchers.Main) { callback.call(url) }
            } catch (e: IllegalArgumentException) {
                // URL 格式不合法时与请求失败一样只回传原 URL
                e.printStackTrace()
                withContext(Dispatchers.Main) { callback.call(url) }
            }
        }
    }

    /**
     * 压缩图片并直接显示到 ImageView
     */
    fun compressImage(context: LuaActivity, mode: Int, quality: Int, input: String, view: ImageView) =
        context.lifecycleScope.launch {
            try {
                // Compression runs on IO. Setting the bitmap afterwards happens on the scope's
                // main dispatcher.
                val bitmap = withContext(Dispatchers.IO) {
                    Compress.with(context, File(input))
                        .setQuality(quality)
                        .concrete { withScaleMode(mode); withIgnoreIfSmaller(true) }
                        .getBitmap()
                }
                view.setImageBitmap(bitmap)
            } catch (e: Throwable) {
                // A Throwable that is not an Exception is wrapped so that sendError always
                // receives an Exception.
                context.sendError("compressImage error", e as? Exception ?: Exception(e))
            }
        }

    /**
     * 压缩图片并移动到 output 目录，成功回调 onSuccess，失败回调 onError
     */
    fun compressImage(
        context: LuaActivity,
        mode: Int,
        quality: Int,
        input: String,
        output: String,
        onError: LuaFunction<*>,
        onSuccess: LuaFunction<*>
    ) = context.lifecycleScope.launch {
        // Any failure while building the compressor or compressing goes to onFailure. Success
        // yields the compressed File.
        runCatching {
            val compressor = Compress.with(context, File(input))
                .setQuality(quality)
                .concrete { withScaleMode(mode); withIgnoreIfSmaller(true) }
            // Suspends while compression runs on IO and returns the compressed file, which is then
            // moved into output.
            compressor.get(Dispatchers.IO)
        }.onFailure {
            // The onError call is wrapped so that an error thrown by the Lua handler itself is
            // reported through sendError and does not escape the coroutine.
            runCatching {
                onError.call(it.message)
            }.onFailure {
                context.sendError("compressImage error", it as? Exception ?: Exception(it))
            }
        }.onSuccess { file ->
            val target = File(output, file.name)
            // renameTo 不能跨存储卷，失败时复制后删除；复制也失败则回调 onError
            if (!file.renameTo(target)) runCatching { file.copyTo(target, true); file.delete() }.onFailure {
                runCatching { onError.call(it.message) }
                    .onFailure { context.sendError("compressImage error", it as? Exception ?: Exception(it)) }
                // Leaving early here skips the media-scan broadcast and onSuccess after a failed
                // copy.
                return@onSuccess
            }
            // Asks the media scanner to index the file at its new location.
            context.sendBroadcast(
                Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(target)
                )
            )
            runCatching {
                // The Lua handler receives the target as a java.io.File object, not as a path
                // string.
                onSuccess.call(target)
            }.onFailure {
                context.sendError("compressImage error", it as? Exception ?: Exception(it))
            }
        }
    }

    fun edgeToEdge(context: LuaActivity) {
        context.enableEdgeToEdge()
    }

    /**
     * Each byte is masked with 0xFF to make it unsigned and printed as two hex digits. For
     * example, byte -1 becomes 255 and then "ff", and 10 becomes "a" and then "0a". The result is
     * 32 lowercase characters, or "" if MD5 is unavailable.
     */
    fun getMD5(input: String): String {
        return try {
            val digest = MessageDigest.getInstance("MD5")
            digest.update(input.toByteArray())
            val bytes = digest.digest()
            bytes.joinToString("") {
                val hex = it.toInt() and 0xFF
                hex.toString(16).padStart(2, '0')
            }
        } catch (e: NoSuchAlgorithmException) {
            ""
        }
    }

    /**
     * Uses the standard Base64 alphabet with padding, applied to the UTF-8 bytes of input.
     */
    fun encodeToBase64(input: String): String {
        return Base64.Default.encode(input.toByteArray())
    }

    /**
     * Malformed input throws IllegalArgumentException to the caller. The decoded bytes are read as
     * UTF-8.
     */
    fun decodeFromBase64(encoded: String): String {
        return String(Base64.Default.decode(encoded))
    }

    /**
     * Uses form encoding, so a space becomes "+" rather than "%20".
     */
    fun encodeToUrl(input: String): String {
        return URLEncoder.encode(input, "UTF-8")
    }

    /**
     * "+" decodes to a space. A malformed "%" sequence throws IllegalArgumentException.
     */
    fun decodeFromUrl(encoded: String): String {
        return URLDecoder.decode(encoded, "UTF-8")
    }

    fun encodeToBase58(input: String): String {
        return input.toByteArray().encodeToBase58String()
    }

    fun decodeFromBase58(encoded: String): String {
        return String(encoded.decodeBase58())
    }

    fun encodeToUnicode(input: String): String {
        return input.toCharArray().joinToString("") {
            val hex = it.code.toString(16)
            "\\u${hex.padStart(4, '0')}"
        }
    }

    fun decodeFromUnicode(encoded: String): String {
        val result = StringBuilder()
        var i = 0
        while (i < encoded.length) {
            if (i + 1 < encoded.length && encoded[i] == '\\' && encoded[i + 1] == 'u' && i + 5 < encoded.length) {
                val hex = encoded.substring(i + 2, i + 6)
                try {
                    val charCode = hex.toInt(16)
                    result.append(charCode.toChar())
                    i += 6
                    continue
                } catch (e: NumberFormatException) {
                    result.append("\\u${hex}")
                    i += 6
                    continue
                }
            }
            result.append(encoded[i])
            i++
        }
        return result.toString()
    }

    fun encodeToDes(input: String, originKey: String): String {
        // The key is the UTF-8 bytes of originKey. decodeFromDes builds the same spec, so both
        // sides need the identical string.
        val keySpec = SecretKeySpec(originKey.toByteArray(), "DES")
        // ECB mode takes no IV, so the same input and key always give the same output. PKCS5
        // padding rounds up to 8-byte blocks, so 5 bytes of input become 8 bytes of ciphertext
        // before Base64.
        val cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, keySpec)
        val encrypted = cipher.doFinal(input.toByteArray())
        return Base64.Default.encode(encrypted)
    }

    fun decodeFromDes(encoded: String, originKey: String): String {
        val keySpec = SecretKeySpec(originKey.toByteArray(), "DES")
        val cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, keySpec)
        // Steps run in reverse order of encodeToDes: Base64 decode, then decrypt. A wrong key or
        // altered text normally fails the padding check and throws to the caller.
        val decrypted = cipher.doFinal(Base64.Default.decode(encoded))
        return String(decrypted)
    }

    fun encodeToBase16384(input: String): String {
        return Base16384.encodeToString(input)
    }

    fun decodeFromBase16384(encoded: String): String {
        return Base16384.decodeFromString(encoded)
    }

    fun encodeToMorse(input: String): String = morseCoder.encode(input)

    fun decodeFromMorse(encoded: String): String = morseCoder.decode(encoded)

    /**
     * 异步探测视频链接是否可播放。回调参数顺序：
     * isPlayable, code, contentType, finalUrl
     */
    fun isVideoUrlPlayable(
        context: LuaActivity,
        url: String,
        callback: LuaFunction<*>
    ) {
        // The callback always receives four arguments. On a network or URL-format failure they are
        // (false, 0, "", url), with the original url.
        context.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Makes up to three requests, stopping as soon as one result is conclusive.
                val result = fetchHeadOrRange(url)
                val playable = isPlayableVideoResponse(result)
                withContext(Dispatchers.Main) {
                    callback.call(
                        playable,
                        result.code,
                        result.contentType,
                        result.finalUrl
                    )
                }
            } catch (e: IOException) {
                e.printStackTrace()
                // 发生异常时回调为未知状态（视为不可预览）
                withContext(Dispatchers.Main) {
                    callback.call(false, 0, "", url)
                }
            } catch (e: IllegalArgumentException) {
                // URL 格式不合法，同样回调为不可预览
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    callback.call(false, 0, "", url)
                }
            }
        }
    }

    // 先发 HEAD，不足以判断时请求首字节，必要时再取前 4KB 作为样本
    private fun fetchHeadOrRange(url: String): HeadResult {
        val headRequest = Request.Builder()
            .url(url)
            .head()
            .build()

        // use closes each response, including when the block returns early.
        client.newCall(headRequest).execute().use { response ->
            val headResult = response.toHeadResult()
            // A HEAD result only ends the probe when it is positive. A negative one, for example
            // from a server that answers HEAD with 405, falls through to a GET.
            if (isPlayableVideoResponse(headResult)) {
                return headResult
            }
        }

        // Asks for a single byte. Both 206 and a plain 200 fall inside the accepted 200..399
        // range.
        val rangeRequest = Request.Builder()
            .url(url)
            .get()
            .header("Range", "bytes=0-0")
            .build()

        client.newCall(rangeRequest).execute().use { response ->
            // 服务器可能忽略 Range 返回整个文件，只取所需字节
            val firstByteSample = response.peekBody(1).string()
            val firstByteResult = response.toHeadResult(firstByteSample)
            // The probe stops when the result is playable or when shouldProbeBody says a sample
            // cannot help. For example, a 404 or "text/html" stops here, while "text/plain;
            // charset=utf-8" goes on to the 4 KB sample.
            if (isPlayableVideoResponse(firstByteResult) || !shouldProbeBody(firstByteResult)) {
                return firstByteResult
            }
        }

        val sampleRangeRequest = Request.Builder()
            .url(url)
            .get()
            .header("Range", "bytes=0-4095")
            .build()

        client.newCall(sampleRangeRequest).execute().use { response ->
            val sample = response.peekBody(4096).string()
            return response.toHeadResult(sample)
        }
    }

    /**
     * A missing Content-Type becomes "", which normalizedMime keeps blank.
     */
    private fun Response.toHeadResult(bodySample: String = ""): HeadResult {
        return HeadResult(
            code = code,
            contentType = header("Content-Type").orEmpty(),
            finalUrl = request.url.toString(),
            bodySample = bodySample
        )
    }

    private fun shouldProbeBody(result: HeadResult): Boolean {
        // Samples are only worth fetching for success or redirect codes whose content type is
        // blank or generic.
        if (result.code !in 200..399) return false
        val mimeType = result.contentType.normalizedMime()
        return mimeType.isBlank() || mimeType in probeableMimeTypes
    }

    // 判断规则：HTTP 状态码必须为 2xx~3xx，且满足以下任意其一即判定为可预览：
    // - Content-Type 为 video/*
    // - Content-Type 属于常见 m3u8 MIME（application/vnd.apple.mpegurl 等）
    // - URL 路径以常见视频扩展名结尾（.mp4, .mkv, .ts, .m3u8, .mpd 等）
    // - 响应体样本看起来像播放列表（m3u8 / MPD）
    internal fun isPlayableVideoResponse(result: HeadResult): Boolean {
        if (result.code !in 200..399) return false

        val mimeType = result.contentType.normalizedMime()
        val isVideoMime = mimeType.startsWith("video/") || mimeType in videoMimeTypes
        // Uses finalUrl, so the extension is taken after redirects.
        val isVideoExtension = extractUrlExtension(result.finalUrl) in videoExtensions
        // Only GET probes carry a sample. A one-byte sample such as "#" cannot match any playlist
        // marker.
        val isPlaylistBody = looksLikePlaylist(result.bodySample)

        return isVideoMime || isVideoExtension || isPlaylistBody
    }

    private fun String.normalizedMime(): String {
        // For example, "Video/MP4; codecs=avc1" becomes "video/mp4".
        return substringBefore(';').trim().lowercase()
    }

    private fun extractUrlExtension(url: String): String {
        val path = url.substringBefore('#').substringBefore('?')
        val dotIndex = path.lastIndexOf('.')
        // No dot, or a dot as the last char, gives an empty extension, which matches nothing.
        if (dotIndex < 0 || dotIndex + 1 >= path.length) return ""
        return path.substring(dotIndex + 1).lowercase()
    }

    private fun looksLikePlaylist(sample: String): Boolean {
        if (sample.isBlank()) return false
        // Leading whitespace is ignored, but "#EXTM3U" must start the sample. The other markers
        // may appear anywhere, and "<MPD" matches in any case.
        val normalized = sample.trimStart()
        return normalized.startsWith("#EXTM3U") ||
            normalized.contains("#EXT-X-STREAM-INF") ||
            normalized.contains("#EXTINF") ||
            normalized.contains("<MPD", ignoreCase = true)
    }

    /**
     * Cling（DLNA/UPnP）设备投屏：内置设备列表 UI，支持直接点击设备投射到设备。
     */
    fun deviceCast(context: LuaActivity, url: String, title: String?) {
        // The singleton manager holds the listeners registered below until the dialog is
        // dismissed.
        val castManager = DLNACastManager.getInstance()

        // Inflated without a parent because the dialog takes ownership of the view through
        // setView.
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_cast_device, null, false)
        val recyclerView = dialogView.findViewById<RecyclerView>(R.id.cast_device_list)
        recyclerView.layoutManager = LinearLayoutManager(context)

        val adapter = CastDeviceAdapter { device ->
            val trimmed = url.trim()
            // The url is checked on every click, so a blank address only shows a toast and casts
            // nothing.
            if (trimmed.isBlank()) {
                Toast.makeText(context, "投屏地址无效", Toast.LENGTH_SHORT).show()
                return@CastDeviceAdapter
            }
            val castObject = CastObject.CastVideo.newInstance(
                Uri.encode(trimmed, "@#&=*+-_.,:!?()/~'%;$"),
                "101",
                title ?: "视频投屏"
            )
            if (castObject == null) {
                Toast.makeText(context, "投屏参数无效", Toast.LENGTH_SHORT).show()
                return@CastDeviceAdapter
            }
            castManager.cast(device, castObject)
        }
        recyclerView.adapter = adapter

        // The neutral button gets a null listener here. Its real handler is attached in
        // setOnShowListener so that clicking it rescans without closing the dialog.
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle("设备投屏")
            .setNeutralButton("扫描设备", null)
            .setPositiveButton("关闭", null)
            .setView(dialogView)
            .create()

        val deviceListener = object : OnDeviceRegistryListener {
            override fun onDeviceAdded(device: Device<*, *, *>) {
                // Display name falls back from a non-blank friendlyName, to the UDN, to "Unknown".
                val name = device.details?.friendlyName
                    ?.takeIf { it.isNotBlank() }
                    ?: device.identity?.udn?.toString()
                    ?: "Unknown"
                // Adapter changes are posted to the UI thread because the RecyclerView must be
                // updated there.
                context.runOnUiThread {
                    adapter.addDevice(device, name)
                }
            }

            override fun onDeviceUpdated(device: Device<*, *, *>?) {
                device?.let { dev ->
                    context.runOnUiThread {
                        adapter.updateDevice(dev)
                    }
                }
            }

            override fun onDeviceRemoved(device: Device<*, *, *>?) {
                device?.let { dev ->
                    context.runOnUiThread {
                        adapter.removeDevice(dev)
                    }
                }
            }
        }

        val actionListener = object : ICastInterface.CastEventListener {
            override fun onSuccess(result: String) {
                context.runOnUiThread {
                    Toast.makeText(context, "投屏成功", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailed(err: String) {
                context.runOnUiThread {
                    Toast.makeText(context, "投屏失败", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Listeners are registered before the search starts so that early discoveries reach the
        // adapter. The dismiss listener removes them.
        castManager.registerDeviceListener(deviceListener)
        castManager.registerActionCallbacks(actionListener)

        dialog.setOnShowListener {
            // Buttons only exist once the dialog is shown. Overriding the click listener here
            // keeps the dialog open.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener {
                Toast.makeText(context, "搜索设备..", Toast.LENGTH_SHORT).show()
                // The list is emptied first, and devices reappear as the new search finds them.
                adapter.clearDevices()
                castManager.search(null, 30)
            }
        }

        // Undoes every registration made for this dialog and unbinds the cast service.
        dialog.setOnDismissListener {
            castManager.unregisterListener(deviceListener)
            castManager.unregisterActionCallbacks()
            castManager.unbindCastService(context)
        }

        dialog.show()
        // The service is bound after the dialog is visible, and the first search starts right away
        // with the same arguments as a rescan.
        castManager.bindCastService(context)
        castManager.search(null, 30)
        Toast.makeText(context, "搜索设备..", Toast.LENGTH_SHORT).show()
    }

    /** 设备搜索列表适配器。 */
    internal class CastDeviceAdapter(
        private val onCast: (Device<*, *, *>) -> Unit,
    ) : RecyclerView.Adapter<CastDeviceAdapter.CastDeviceViewHolder>() {

        /**
         * devices, names and keys are parallel lists. Index i in each refers to the same device,
         * so every change must touch all three together.
         */
        private val devices = mutableListOf<Device<*, *, *>>()
        private val names = mutableListOf<String>()
        private val keys = mutableListOf<String>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CastDeviceViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_cast_device, parent, false)
            return CastDeviceViewHolder(view)
        }

        override fun onBindViewHolder(holder: CastDeviceViewHolder, position: Int) {
            holder.deviceName.text = names[position]
            holder.itemView.setOnClickListener {
                // The position is read at click time, not captured at bind time, so rows that
                // shifted after removals still cast the right device.
                val index = holder.bindingAdapterPosition
                if (index == RecyclerView.NO_POSITION) return@setOnClickListener
                onCast(devices[index])
            }
        }

        override fun getItemCount(): Int = devices.size

        fun addDevice(device: Device<*, *, *>, name: String) {
            val key = keyOf(device)
            // Devices already listed under the same key are ignored, so repeated onDeviceAdded
            // calls add no duplicate rows.
            if (keys.contains(key)) return
            devices.add(device)
            names.add(name)
            keys.add(key)
            notifyItemInserted(devices.lastIndex)
        }

        fun updateDevice(device: Device<*, *, *>) {
            val key = keyOf(device)
            val index = keys.indexOf(key)
            if (index == -1) return
            // Keeps the previous name when the device no longer reports a friendlyName or UDN.
            val name = device.details?.friendlyName
                ?.takeIf { it.isNotBlank() }
                ?: device.identity?.udn?.toString()
                ?: names[index]
            names[index] = name
            notifyItemChanged(index)
        }

        fun removeDevice(device: Device<*, *, *>) {
            val key = keyOf(device)
            val index = keys.indexOf(key)
            if (index == -1) return
            devices.removeAt(index)
            names.removeAt(index)
            keys.removeAt(index)
            // All three lists drop the same index before the removal is announced, keeping them
            // aligned.
            notifyItemRemoved(index)
        }

        fun clearDevices() {
            devices.clear()
            names.clear()
            keys.clear()
            // A full reset is announced as a data-set change because every row is gone.
            notifyDataSetChanged()
        }

        /**
         * The UDN identifies a device across add, update and remove. toString is only the fallback
         * when no UDN exists.
         */
        private fun keyOf(device: Device<*, *, *>): String =
            device.identity?.udn?.toString() ?: device.toString()

        inner class CastDeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val deviceName: MaterialTextView = itemView.findViewById(R.id.device_name)
        }
    }

}
