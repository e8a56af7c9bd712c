/*
 * An OkHttp Callback that hands the outcome of one request to a Lua function. OkHttp calls it off
 * the main thread, so each branch posts to runOnUiThread. An exception thrown by the Lua function
 * is caught there and shown through sendMsg, so it does not propagate.
 */
package com.ralvenix.network

import com.luajava.LuaFunction
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Http.getRedirectUrl 的回调：OkHttp 已跟随重定向，最终请求的 URL 即重定向后的 URL。
 * Lua 回调 (statusCode, redirectedUrl, originalUrl) 在主线程执行；失败时为 (403, 错误信息, originalUrl)。
 */
class RedirectUrlCallback(
    private val http: Http,
    private val callback: LuaFunction<*>,
    private val url: String
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        http.context.runOnUiThread {
            try {
                callback.call(403, e.message, url)
            } catch (cbEx: Exception) {
                http.context.sendMsg("网络请求失败，回调发生异常：${cbEx.message}")
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response once the code and URL are read; the posted block captures only
        // those two values.
        response.use {
            val statusCode = it.code
            val redirectedUrl = it.request.url.toString()
            http.context.runOnUiThread {
                runCatching { callback.call(statusCode, redirectedUrl, url) }
                    .onFailure { e ->
                        http.context.sendMsg("回调发生异常：${e.message}")
                    }
            }
        }
    }
}
