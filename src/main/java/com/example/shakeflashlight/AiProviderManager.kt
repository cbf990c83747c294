package com.example.shakeflashlight

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * AI 服务商：配置存取（PrefsHelper.aiProvidersJson）、模型列表、连通测试与响应解析。
 *
 * 两种接口格式：
 * - openai：GET {baseUrl}/models，POST {baseUrl}/chat/completions，Bearer 密钥；
 * - anthropic：GET {baseUrl}/v1/models，POST {baseUrl}/v1/messages，x-api-key + anthropic-version。
 */
object AiProviderManager {

    private const val ANTHROPIC_VERSION = "2023-06-01"
    private const val TEST_MAX_TOKENS = 64
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    val mainHandler = Handler(Looper.getMainLooper())
    private val gson = Gson()
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** 连通测试成功后展示的统计：延迟、模型与 token 用量（未返回时为 null）。 */
    data class TestStats(
        val latencyMs: Long,
        val model: String?,
        val inputTokens: Int?,
        val outputTokens: Int?,
        val hasUsage: Boolean
    )

    fun loadProviders(context: Context): List<AiProvider> {
        val json = PrefsHelper.getInstance(context).aiProvidersJson
        if (json.isBlank()) return emptyList()
        return try {
            gson.fromJson<List<AiProvider>>(json, object : TypeToken<List<AiProvider>>() {}.type) ?: emptyList()
        } catch (e: Exception) {
            AppLogger.w("AiProvider", "服务商配置解析失败")
            emptyList()
        }
    }

    /** 同 id 替换原位，否则追加到末尾。 */
    fun addOrUpdate(context: Context, provider: AiProvider) {
        val list = loadProviders(context).toMutableList()
        val index = list.indexOfFirst { it.id == provider.id }
        if (index >= 0) list[index] = provider else list.add(provider)
        save(context, list)
    }

    fun remove(context: Context, providerId: String) {
        save(context, loadProviders(context).filterNot { it.id == providerId })
    }

    private fun save(context: Context, list: List<AiProvider>) {
        PrefsHelper.getInstance(context).aiProvidersJson = gson.toJson(list)
    }

    /** 拉取模型 id 列表；回调在主线程，失败的 message 可直接展示。 */
    fun listModels(probe: AiProvider, context: Context, callback: (Result<List<String>>) -> Unit) {
        val app = context.applicationContext
        val path = if (probe.format == AiProvider.FORMAT_ANTHROPIC) "/v1/models" else "/models"
        val request = try {
            authorized(Request.Builder().url(baseUrl(probe) + path), probe).get().build()
        } catch (e: IllegalArgumentException) {
            callback(Result.failure(IOException(app.getString(R.string.ai_error_url_invalid))))
            return
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { callback(Result.failure(IOException(app.getString(R.string.ai_conn_failed)))) }
            }

            override fun onResponse(call: Call, response: Response) {
                val result = response.use { resp ->
                    if (!resp.isSuccessful) {
                        Result.failure(IOException(httpError(app, resp.code)))
                    } else {
                        runCatching {
                            val data = JSONObject(resp.body?.string().orEmpty()).optJSONArray("data") ?: JSONArray()
                            (0 until data.length()).mapNotNull { data.optJSONObject(it)?.optString("id")?.takeIf { id -> id.isNotBlank() } }
                        }.recoverCatching { throw IOException(app.getString(R.string.ai_no_reply_parsed)) }
                    }
                }
                mainHandler.post { callback(result) }
            }
        })
    }

    /** 连通测试：发一条 ai_test_prompt 的短对话，结果经 [TestConnectionCallback] 回到主线程。 */
    fun testConnection(context: Context, provider: AiProvider, callback: (Boolean, String, TestStats?) -> Unit) {
        val prompt = context.getString(R.string.ai_test_prompt)
        val messages = JSONArray().put(JSONObject().put("role", "user").put("content", prompt))
        val body = JSONObject().put("model", provider.model).put("max_tokens", TEST_MAX_TOKENS).put("messages", messages)
        val path = if (provider.format == AiProvider.FORMAT_ANTHROPIC) "/v1/messages" else "/chat/completions"
        val request = try {
            authorized(Request.Builder().url(baseUrl(provider) + path), provider)
                .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
                .build()
        } catch (e: IllegalArgumentException) {
            callback(false, context.getString(R.string.ai_error_url_invalid), null)
            return
        }
        client.newCall(request).enqueue(TestConnectionCallback(callback, context.applicationContext, System.nanoTime(), provider))
    }

    /** 取回复文本：openai 为 choices[0].message.content，anthropic 为 content 中首个 text 块。 */
    fun parseReplyText(format: String, body: String): String? = runCatching {
        val obj = JSONObject(body)
        val text = if (format == AiProvider.FORMAT_ANTHROPIC) {
            val content = obj.getJSONArray("content")
            (0 until content.length()).map { content.getJSONObject(it) }
                .firstOrNull { it.optString("type") == "text" }?.optString("text")
        } else {
            obj.getJSONArray("choices").getJSONObject(0).getJSONObject("message").optString("content")
        }
        text?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
    }.getOrNull()

    fun parseTestStats(format: String, body: String, latencyMs: Long): TestStats {
        val obj = runCatching { JSONObject(body) }.getOrNull()
        val usage = obj?.optJSONObject("usage")
        val (inKey, outKey) = if (format == AiProvider.FORMAT_ANTHROPIC) "input_tokens" to "output_tokens"
        else "prompt_tokens" to "completion_tokens"
        fun tokens(key: String): Int? = usage?.takeIf { it.has(key) }?.optInt(key)
        return TestStats(
            latencyMs = latencyMs,
            model = obj?.optString("model")?.takeIf { it.isNotBlank() },
            inputTokens = tokens(inKey),
            outputTokens = tokens(outKey),
            hasUsage = usage != null
        )
    }

    private fun baseUrl(provider: AiProvider) = provider.baseUrl.trim().trimEnd('/')

    private fun authorized(builder: Request.Builder, provider: AiProvider): Request.Builder =
        if (provider.format == AiProvider.FORMAT_ANTHROPIC) {
            builder.header("x-api-key", provider.apiKey).header("anthropic-version", ANTHROPIC_VERSION)
        } else {
            builder.header("Authorization", "Bearer ${provider.apiKey}")
        }

    private fun httpError(context: Context, code: Int): String = when (code) {
        401, 403 -> context.getString(R.string.ai_key_invalid)
        429 -> context.getString(R.string.ai_rate_limited)
        else -> context.getString(R.string.ai_http_error, code)
    }
}
