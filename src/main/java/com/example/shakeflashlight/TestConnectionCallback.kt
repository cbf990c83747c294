/*
 * Turns the asynchronous result of an OkHttp connection-test request into a success flag, a
 * user-facing message and optional stats, then hands them to the callback on
 * AiProviderManager.mainHandler. Network failures, error status codes and successful bodies each
 * map to their own string resource, and only successful bodies are parsed.
 */
package com.example.shakeflashlight

import android.content.Context
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class TestConnectionCallback(
    private val callback: (success: Boolean, text: String, stats: AiProviderManager.TestStats?) -> Unit,
    private val context: Context,
    private val startedAt: Long,
    private val provider: AiProvider,
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        AiProviderManager.mainHandler.post {
            callback(false, context.getString(R.string.ai_conn_failed), null)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response even if reading or parsing the body throws.
        response.use { resp ->
            // A body that cannot be read is treated as empty
            val body = if (resp.isSuccessful) {
                runCatching { resp.body?.string().orEmpty() }.getOrDefault("")
            } else {
                ""
            }

            val success = resp.isSuccessful
            // startedAt must come from System.nanoTime(); 250,000,000 ns elapsed gives 250 ms.
            val latencyMs = (System.nanoTime() - startedAt) / 1_000_000L
            val text = if (success) {
                AiProviderManager.parseReplyText(provider.format, body)
                    ?: context.getString(R.string.ai_no_reply_parsed)
            } else {
                // Both 401 and 403 are reported as an invalid key; any other error code is shown
                // with its number.
                when (resp.code) {
                    401, 403 -> context.getString(R.string.ai_key_invalid)
                    else -> context.getString(R.string.ai_http_error, resp.code)
                }
            }
            val stats = if (success) {
                AiProviderManager.parseTestStats(provider.format, body, latencyMs)
            } else {
                null
            }
            AiProviderManager.mainHandler.post { callback(success, text, stats) }
        }
    }
}
