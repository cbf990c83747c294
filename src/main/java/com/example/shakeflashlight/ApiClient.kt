package com.example.shakeflashlight

import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * 后端接口客户端。
 *
 * post / get 走 [Constants.API_BASE_URL] 下的相对路径，异步执行；回调在网络线程上，
 * 参数为 (HTTP 是否成功, 响应体)：HTTP 出错时也带响应体，网络失败时为 null。
 * 每个请求都带时间戳与 HMAC 签名（X-Timestamp / X-Signature），签名串为「时间戳 + 请求体」。
 */
object ApiClient {

    private val JSON = "application/json; charset=utf-8".toMediaType()
    private val gson = Gson()
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    fun post(path: String, body: Map<String, Any?>, callback: (Boolean, String?) -> Unit) {
        val json = gson.toJson(body)
        enqueue(signed(path, json).post(json.toRequestBody(JSON)).build(), callback)
    }

    fun get(path: String, callback: (Boolean, String?) -> Unit) {
        enqueue(signed(path, "").get().build(), callback)
    }

    /** 同步 GET 完整地址；timeoutSeconds 为 0 时用默认超时。失败或非 2xx 返回 null。 */
    fun getSync(url: String, timeoutSeconds: Int): String? = execute(url, timeoutSeconds) { it.string() }

    /** 同步下载文件内容；失败或非 2xx 返回 null。 */
    fun downloadFile(url: String): ByteArray? = execute(url, 0) { it.bytes() }

    /** 以 [Constants.API_SEED] 为密钥的 HMAC-SHA256，小写十六进制。 */
    fun computeHmacSha256(text: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(Constants.API_SEED.toByteArray(), "HmacSHA256"))
        return mac.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun signed(path: String, body: String): Request.Builder {
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        return Request.Builder()
            .url(Constants.API_BASE_URL + path)
            .header("X-Timestamp", timestamp)
            .header("X-Signature", computeHmacSha256(timestamp + body))
    }

    private fun enqueue(request: Request, callback: (Boolean, String?) -> Unit) {
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                AppLogger.w("Api", "请求失败: ${request.url.encodedPath} ${e.javaClass.simpleName}")
                callback(false, null)
            }

            override fun onResponse(call: Call, response: Response) {
                val text = response.use { runCatching { it.body?.string() }.getOrNull() }
                callback(response.isSuccessful, text)
            }
        })
    }

    private fun <T> execute(url: String, timeoutSeconds: Int, read: (ResponseBody) -> T): T? {
        val c = if (timeoutSeconds > 0) {
            client.newBuilder()
                .connectTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
                .build()
        } else client
        return try {
            c.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (resp.isSuccessful) resp.body?.let(read) else null
            }
        } catch (e: Exception) {
            AppLogger.w("Api", "同步请求失败: ${e.javaClass.simpleName}")
            null
        }
    }
}
