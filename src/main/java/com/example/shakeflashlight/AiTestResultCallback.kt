/*
 * Reports an AI provider connectivity test result to MainActivity. It clears the isTestingProvider
 * flag, then shows a success dialog, logs and triggers backfill, or shows a long failure toast
 * with the reason and logs a warning.
 */
package com.example.shakeflashlight

import android.widget.Toast

class AiTestResultCallback(
    private val activity: MainActivity,
    private val provider: AiProvider
) : (Boolean, String, AiProviderManager.TestStats?) -> Unit {
    override fun invoke(success: Boolean, message: String, stats: AiProviderManager.TestStats?) {
        // If the activity is finishing or destroyed, the result is dropped and isTestingProvider
        // stays set.
        if (activity.isFinishing || activity.isDestroyed) return
        activity.isTestingProvider = false
        if (success) {
            activity.showAiTestSuccessDialog(provider.name, message, stats)
            AppLogger.i("AiProvider", "连通测试成功: name=${provider.name}")
            activity.triggerAiBackfill()
        } else {
            Toast.makeText(activity,
                activity.getString(R.string.ai_test_failed, provider.name, message),
                Toast.LENGTH_LONG).show()
            AppLogger.w("AiProvider", "连通测试失败: name=${provider.name}, reason=$message")
        }
    }
}
