/*
 * Turns a feedback submission result into a toast, mapping known server error codes in the
 * response body to readable messages.
 */
package com.example.shakeflashlight

import android.widget.Toast
import org.json.JSONObject

class FeedbackSubmitCallback(private val activity: MainActivity) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, body: String?) {
        // Posting to the activity's handler runs the toasts and logging on that handler's thread,
        // whatever thread invoked the callback.
        activity.handler.post {
            if (success) {
                Toast.makeText(activity, R.string.feedback_thanks, Toast.LENGTH_SHORT).show()
                AppLogger.i("Feedback", "反馈提交成功")
            } else {
                // 尝试从 body 提取错误码，映射到可读文案
                val error = if (body != null) {
                    // A body that is not a JSON object yields null because runCatching absorbs the
                    // parse exception. A missing error field gives an empty string, which takeIf
                    // also turns into null.
                    runCatching {
                        JSONObject(body).optString("error")
                    }.getOrNull()?.takeIf { it.isNotEmpty() }
                } else null
                val displayMsg = when {
                    error == "timestamp_out_of_range" -> activity.getString(R.string.feedback_error_time)
                    error == "invalid_signature" -> activity.getString(R.string.feedback_error_signature)
                    // Counts as too frequent for the exact code or for any error text that
                    // contains 频繁.
                    error == "request_too_frequent" || error?.contains("频繁") == true -> activity.getString(R.string.feedback_error_frequent)
                    // Any other non-empty code is inserted into the generic message. A null error
                    // falls through to the retry message.
                    !error.isNullOrEmpty() -> activity.getString(R.string.feedback_error_generic, error)
                    else -> activity.getString(R.string.feedback_error_retry)
                }
                Toast.makeText(activity, displayMsg, Toast.LENGTH_LONG).show()
                AppLogger.w("Feedback", "反馈提交失败: ${body ?: "无响应体"}")
            }
        }
    }
}
