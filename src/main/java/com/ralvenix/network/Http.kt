package com.ralvenix.network

import com.mirono.LuaActivity
import com.luajava.LuaFunction
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * HTTP 请求封装类，提供常见的 GET、POST、PUT、图片上传功能
 * 所有回调均在主线程中执行，确保可以安全地操作UI。
 */
class Http(internal val context: LuaActivity) {

    /** 用于在发起请求前检测风险 */
    private val detector = Detector(context)

    /** 默认的 OkHttpClient */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(30, TimeUnit.SECONDS)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * 通过默认 client 发起 GET 请求 (校验 SSL 证书和主机名)
     * @param url 请求的 URL
     * @param callback 请求完成后的回调 (LuaFunction: (statusCode:number, responseBody:string))
     */
    fun unsafeGet(url: String, callback: LuaFunction<*>) {
        val request = urlBuilder(url).build()
        val call = client.newCall(request)
        enqueueWithCallback(call, callback)
    }

    /**
     * 通过默认 client 发起 POST 请求 (发送原始字符串体，通常用于自定义格式)
     * @param url 请求的 URL
     * @param body 请求体字符串 (内部假定为 application/json 类型)
     * @param callback 请求完成后的回调 (LuaFunction: (statusCode:number, responseBody:string))
     */
    fun unsafePost(url: String, body: String, callback: LuaFunction<*>) {
        val reqBody = body.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        val request = urlBuilder(url).post(reqBody).build()
        val call = client.newCall(request)
        enqueueWithCallback(call, callback)
    }

    /**
     * 通过默认 client 发起 POST 请求 (发送表单数据，并允许 headers)
     * @param url 请求的 URL
     * @param body 表单数据字符串 (e.g., "key1=value1&key2=value2")
     * @param headers 自定义请求头
     * @param callback 请求完成后的回调 (LuaFunction: (statusCode:number, responseBody:string))
     */
    fun unsafePost(
        url: String,
        body: String,
        headers: Map<String, String>?,
        callback: LuaFunction<*>
    ) {
        val postRequest: Request = if (headers != null) {
            val headersBuilder = Headers.Builder()
            for (key in headers.keys) {
                val value = headers[key] ?: "null" // 处理可能的 null value
                headersBuilder.add(key, value)
            }
            urlBuilder(url)
                .post(parseBody(body)) // 使用辅助函数解析表单数据
                .headers(headersBuilder.build())
                .build()
        } else {
            // 没有 headers 时，也使用表单数据
            urlBuilder(url).post(parseBody(body)).build()
        }
        val call = client.newCall(postRequest)
        enqueueWithCallback(call, callback)
    }

    /**
     * 获取重定向后的 URL
     * @param url 请求的 URL
     * @param callback 获取后的回调 (LuaFunction: (statusCode:number, redirectedUrl:string, originalUrl: string))
     */
    fun getRedirectUrl(url: String, callback: LuaFunction<*>) {
        val request = urlBuilder(url).build()
        client.newCall(request).enqueue(RedirectUrlCallback(this, callback, url))
    }

    /**
     * 简单的 GET 请求，可以传入可选的 headers
     * @param url 请求的 URL
     * @param headers 可选的请求头
     * @param callback 请求完成后的回调 (LuaFunction: (statusCode:number, responseBody:string))
     */
    operator fun get(url: String, headers: Map<String, String>?, callback: LuaFunction<*>) {
        val request: Request = if (headers != null) {
            val headersBuilder = Headers.Builder()
            for (key in headers.keys) {
                val value = headers[key] ?: "null"
                headersBuilder.add(key, value)
            }
            urlBuilder(url)
                .headers(headersBuilder.build())
                .build()
        } else {
            urlBuilder(url).build()
        }

        enqueueWithCallback(client.newCall(request), callback)
    }

    /**
     * 兼容多参数调用的 GET 请求，额外参数被忽略，不带 headers
     */
    fun get(url: String, ignored1: Any?, ignored2: Any?, callback: LuaFunction<*>) {
        get(url, null, callback)
    }

    /**
     * 兼容多参数调用的 GET 请求，额外参数被忽略，不带 headers
     */
    fun get(url: String, ignored1: Any?, ignored2: Any?, ignored3: Any?, callback: LuaFunction<*>) {
        get(url, null, callback)
    }

    /**
     * 简单的 GET 请求，不带 headers
     * @param url 请求的 URL
     * @param callback 请求完成后的回调 (LuaFunction: (statusCode:number, responseBody:string))
     */
    fun get(url: String, callback: LuaFunction<*>) {
        get(url, null, callback)
    }

    /**
     * 简单的 GET 请求 (同步)，直接返回响应体字符串
     * @param url 请求的 URL
     * @return 成功返回响应体字符串，失败或无内容返回 null
     */
    fun executeGet(url: String): String? {
        return runCatching {
            client.newCall(urlBuilder(url).build()).execute().use { response ->
                if (response.isSuccessful) {
                    return response.body.string()
                }
                null
            }
        }.getOrNull()
    }

    /**
     * 简单的纯文本 POST 请求
     * @param url 请求的 URL
     * @param body 请求体字符串 (纯文本)
     * @param callback 请求完成后的回调 (LuaFunction: (statusCode:number, responseBody:string))
     */
    fun textPost(url: String, body: String, callback: LuaFunction<*>) {
        val reqBody = body.toRequestBody("text/plain; charset=utf-8".toMediaTypeOrNull())
        post(url, reqBody, null, callback) // 调用核心 post
    }

    /**
     * 带请求头的纯文本 POST 请求
     * @param url 请求的 URL
     * @param body 请求体字符串 (纯文本)
     * @param headers 自定义请求头
     * @param callback 请求完成后的回调 (LuaFunction: (statusCode:number, responseBody:string))
     */
    fun textPost(
        url: String,
        body: String,
        headers: Map<String, String>?,
        callback: LuaFunction<*>
    ) {
        val reqBody = body.toRequestBody("text/plain; charset=utf-8".toMediaTypeOrNull())
        post(url, reqBody, headers, callback)
    }

    /**
     * 辅助函数：解析 "key1=value1&key2=value2" 格式的字符串为 FormBody
     */
    private fun parseBody(body: String): FormBody {
        val formBuilder = FormBody.Builder()
        // 跳过空的片段；只按第一个 '=' 拆分，没有 '=' 时值为空字符串
        body.split("&").filter { it.isNotEmpty() }.forEach { pair ->
            val keyValue = pair.split("=", limit = 2)
            formBuilder.add(keyValue[0], keyValue.getOrElse(1) { "" })
        }
        return formBuilder.build()
    }

    /**
     * 发起 POST 请求，body 为表单数据，可选 headers
     * @param url 请求的 URL
     * @param body 表单数据字符串 (e.g., "key1=value1&key2=value2")
     * @param headers 可选的请求头
     * @param callback 请求完成后的回调 (LuaFunction: (statusCode:number, responseBody:string))
     */
    fun post(url: String, body: String, headers: Map<String, String>?, callback: LuaFunction<*>) {
        // 使用辅助函数解析 body
        post(url, parseBody(body), headers, callback)
    }

    /**
     * 发起 POST 请求，body 为 FormBody，不带 headers
     * @param url 请求的 URL
     * @param body 表单数据字符串 (e.g., "key1=value1&key2=value2")
     * @param callback 请求完成后的回调 (LuaFunction: (statusCode:number, responseBody:string))
     */
    fun post(url: String, body: String, callback: LuaFunction<*>) {
        // 使用辅助函数解析 body
        post(url, parseBody(body), null, callback)
    }


    /**
     * 发起 POST 请求，核心方法，接收 RequestBody 和可选的 Headers
     *
     * @param url     接口地址
     * @param body    请求体 (RequestBody)
     * @param headers 可选的请求头 Map
     * @param callback 请求完成后的回调 (LuaFunction: (statusCode:number, responseBody:string))
     */
    fun post(url: String, body: RequestBody, headers: Map<String, String>?, callback: LuaFunction<*>) {
        val requestBuilder: Request.Builder = urlBuilder(url).post(body)

        // 如果传入了 headers，添加到请求中
        if (headers != null) {
            val headersBuilder = Headers.Builder()
            for (key in headers.keys) {
                val value = headers[key] ?: "null"
                headersBuilder.add(key, value)
            }
            requestBuilder.headers(headersBuilder.build())
        }

        enqueueWithCallback(client.newCall(requestBuilder.build()), callback)
    }

    /**
     * 发起 PUT 请求
     */
    fun put(url: String, body: String, callback: LuaFunction<*>) {
        val requestBody = body.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        val putRequest = urlBuilder(url).put(requestBody).build()
        enqueueWithCallback(client.newCall(putRequest), callback)
    }

    /**
     * 工具方法：获取 File 的小写扩展名，没有扩展名时返回空字符串
     */
    private fun getFileExtension(file: File): String {
        val name = file.name
        val lastIndex = name.lastIndexOf('.')
        return if (lastIndex > 0) name.substring(lastIndex + 1).lowercase(Locale.ROOT) else ""
    }

    /**
     * 上传图片
     *
     * @param url       接口地址
     * @param path      文件路径
     * @param headers   可选的请求头 Map
     * @param callback  上传完成后的回调 (LuaFunction: (statusCode:number, responseBody:string))
     */
    fun uploadImage(
        url: String,
        path: String,
        headers: Map<String, String>?,
        callback: LuaFunction<*>
    ) {
        val imageFile = File(path)
        val fileExt = getFileExtension(imageFile)

        // 根据后缀设置正确的 MediaType
        val mediaType: MediaType? = when {
            fileExt.equals("jpg", true) || fileExt.equals("jpeg", true) ->
                "image/jpeg".toMediaTypeOrNull()
            fileExt.equals("png", true) -> "image/png".toMediaTypeOrNull()
            fileExt.equals("gif", true) -> "image/gif".toMediaTypeOrNull()
            fileExt.equals("bmp", true) -> "image/bmp".toMediaTypeOrNull()
            fileExt.equals("webp", true) -> "image/webp".toMediaTypeOrNull()
            fileExt.equals("svg", true) -> "image/svg+xml".toMediaTypeOrNull()
            else -> "application/octet-stream".toMediaTypeOrNull() // MIME 类型未知时的默认值
        }

        val fileRequestBody = imageFile.asRequestBody(mediaType)

        // 使用 Multipart 请求体，字段名为 "file"
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", imageFile.name, fileRequestBody)
            .build()

        // 构建请求
        val requestBuilder = urlBuilder(url).post(requestBody)
        if (headers != null) {
            val headersBuilder = Headers.Builder()
            for (key in headers.keys) {
                val value = headers[key] ?: "null"
                headersBuilder.add(key, value)
            }
            requestBuilder.headers(headersBuilder.build())
        }

        enqueueWithCallback(client.newCall(requestBuilder.build()), callback)
    }

    /**
     * 核心回调封装
     * @param call 发起的请求对象
     * @param callback 请求完成后Lua回调函数，参数为 (statusCode, responseStringOrNull)
     */
    private fun enqueueWithCallback(call: Call, callback: LuaFunction<*>) {
        // 检测风险
        detector.detect { isRisky ->
            if (isRisky) {
                // 若检测到风险，不发起真正的网络请求，而是返回预设错误
                context.runOnUiThread {
                    try {
                        // 使用非成功的状态码，如 403 Forbidden，并附带一条说明信息
                        callback.call(403, "请求被拦截")
                    } catch (e: Exception) {
                        context.sendMsg("网络请求被拦截，回调发生异常：${e.message}")
                    }
                }
            } else {
                // 如果安全，则正常执行网络请求
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // 网络请求失败：返回 errorCode = 403
                        context.runOnUiThread {
                            try {
                                callback.call(403, e.message)
                            } catch (cbEx: Exception) {
                                context.sendMsg("网络请求失败，回调发生异常：${cbEx.message}")
                            }
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        try {
                            val responseText = response.body.string()
                            val statusCode = response.code
                            // 在主线程调用Lua回调
                            context.runOnUiThread {
                                runCatching { callback.call(statusCode, responseText) }
                                    .onFailure { e ->
                                        context.sendMsg("回调发生异常：${e.message}")
                                    }
                            }
                        } catch (e: Exception) {
                            // 读取响应体失败时与请求失败一样回调 403
                            onFailure(call, e as? IOException ?: IOException(e.message, e))
                        }
                    }
                })
            }
        }
    }

    /**
     * 获取默认的 Request Builder
     * @param url 请求的 URL
     * @return 返回默认的 Request Builder
     */
    private fun urlBuilder(url: String): Request.Builder =
        Request.Builder().url(url)

    fun jsonToBody(json: String): RequestBody =
        json.toRequestBody("application/json".toMediaTypeOrNull())

    /**
     * 发起 HEAD 请求 (允许 headers) - 用于获取响应头
     * @param url 请求的 URL
     * @param headers 可选的请求头
     * @param callback 请求完成后的回调 (LuaFunction: (statusCode:number, contentType:string, contentLength:string, finalUrlOrMessage:string))
     *                   - statusCode: HTTP 状态码, 403 表示失败或被拦截
     *                   - contentType: Content-Type 响应头, 可能为 "" (空字符串)
     *                   - contentLength: Content-Length 响应头, 可能为 "" (空字符串)
     *                   - finalUrlOrMessage: 成功时为最终 URL, 失败或被拦截时为错误信息
     */
    fun head(
        url: String,
        headers: Map<String, String>?,
        callback: LuaFunction<*>
    ) {
        val request: Request = if (headers != null) {
            val headersBuilder = Headers.Builder()
            for (key in headers.keys) {
                val value = headers[key] ?: "null"
                headersBuilder.add(key, value)
            }
            urlBuilder(url).head().headers(headersBuilder.build()).build()
        } else {
            urlBuilder(url).head().build() // 无 Headers
        }
        enqueueHeadWithCallback(client.newCall(request), callback)
    }

    /**
     * 重载 head 方法 - 不带 headers
     * @param url 请求的 URL
     * @param callback 请求完成后的回调 (LuaFunction: (statusCode:number, contentType:string, contentLength:string, finalUrlOrMessage:string))
     */
    fun head(url: String, callback: LuaFunction<*>) {
        head(url, null, callback) // 调用上面的完整版本
    }

    /**
     * 核心 HEAD 请求回调封装函数
     * @param call OkHttp 的 Call 对象
     * @param callback Lua 回调函数
     *                       (statusCodeInt, contentTypeStringOrEmpty, contentLengthStringOrEmpty, finalUrlOrErrorMessage)
     */
    private fun enqueueHeadWithCallback(
        call: Call,
        callback: LuaFunction<*>
    ) {
        // 检测风险
        detector.detect { isRisky ->
            if (isRisky) {
                // 若检测到风险，不发起真正的网络请求，而是返回预设错误
                context.runOnUiThread {
                    try {
                        // 使用非成功的状态码，如 403 Forbidden，并附带一条说明信息
                        callback.call(403, "", "", "请求被拦截")
                    } catch (e: Exception) {
                        context.sendMsg("网络请求被拦截，回调发生异常：${e.message}")
                    }
                }
            } else {
                // 如果安全，则正常执行网络请求
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // 网络请求失败
                        context.runOnUiThread {
                            try {
                                callback.call(403, "", "", e.message)
                            } catch (callbackError: Exception) {
                                context.sendMsg("网络请求失败，回调发生异常：${callbackError.message}")
                            }
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // 获取关键信息
                        try {
                            val statusCode = response.code
                            val contentType = response.header("Content-Type") ?: ""
                            val contentLength = response.header("Content-Length") ?: ""
                            val finalUrl = response.request.url.toString()
                            response.close()

                            context.runOnUiThread {
                                runCatching {
                                    callback.call(
                                        statusCode,
                                        contentType,
                                        contentLength,
                                        finalUrl
                                    )
                                }.onFailure { e ->
                                    context.sendMsg("回调发生异常：${e.message}")
                                }
                            }
                        } catch (e: Exception) {
                            context.sendMsg("网络请求发生异常：${e.message}")
                        }
                    }
                })
            }
        }
    }
}
