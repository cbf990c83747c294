/*
 * Saves a provider from the form through AiProviderManager, then calls submitAiProviders on the
 * activity, confirms with a toast and a log entry, and triggers AI backfill.
 */
package com.example.shakeflashlight

import android.widget.Toast

class ProviderFormSaveCallback(private val activity: MainActivity) : (AiProvider) -> Unit {
    override fun invoke(provider: AiProvider) {
        AiProviderManager.addOrUpdate(activity, provider)
        activity.submitAiProviders()
        Toast.makeText(activity, activity.getString(R.string.ai_provider_saved, provider.name), Toast.LENGTH_SHORT).show()
        AppLogger.i("AiProvider", "保存服务商: name=${provider.name}, format=${provider.format}")
        activity.triggerAiBackfill()
    }
}
