/*
 * Sets up process-wide state when the process starts, before its activities, services and
 * receivers are created, so helpers and notification channels exist before any of them runs. Each
 * channel is described once as an (id, name and description string pair, importance) triple and
 * all are registered in a single loop, which keeps ids and texts side by side.
 */
package com.example.shakeflashlight

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

/** Application: logger, vendor helper and language packs first, then every notification channel. */
class ShakeFlashlightApp : Application() {

    override fun onCreate() {
        super.onCreate()
        AppLogger.init(this)
        BatteryOptimizationHelper.init(getString(R.string.app_name))
        LanguagePackManager.init(this)
        createNotificationChannels()
    }

    private fun createNotificationChannels() {
        // Without a NotificationManager the method returns and no channel is created; startup
        // itself still completes.
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // Ongoing service and recording channels use low importance so they stay silent, warning
        // and emergency use high importance so they can interrupt. Both announcement ids share the
        // same name and description texts.
        val channels = listOf(
            Triple(Constants.NOTIFICATION_CHANNEL_ID, R.string.channel_flashlight_service to R.string.channel_flashlight_service_desc, NotificationManager.IMPORTANCE_LOW),
            Triple(Constants.WARNING_CHANNEL_ID, R.string.channel_warning to R.string.channel_warning_desc, NotificationManager.IMPORTANCE_HIGH),
            Triple(Constants.EMERGENCY_CHANNEL_ID, R.string.channel_emergency to R.string.channel_emergency_desc, NotificationManager.IMPORTANCE_HIGH),
            Triple(Constants.RECORDING_CHANNEL_ID, R.string.channel_recording to R.string.channel_recording_desc, NotificationManager.IMPORTANCE_LOW),
            Triple(Constants.RECORDING_SAVED_CHANNEL_ID, R.string.channel_recording_saved to R.string.channel_recording_saved_desc, NotificationManager.IMPORTANCE_DEFAULT),
            Triple(Constants.AI_DONE_CHANNEL_ID, R.string.channel_ai_done to R.string.channel_ai_done_desc, NotificationManager.IMPORTANCE_DEFAULT),
            Triple(Constants.ANNOUNCEMENT_CHANNEL_ID, R.string.announcement_channel to R.string.announcement_channel_desc, NotificationManager.IMPORTANCE_DEFAULT),
            Triple(Constants.ANNOUNCEMENT_CHANNEL_ID_V2, R.string.announcement_channel to R.string.announcement_channel_desc, NotificationManager.IMPORTANCE_DEFAULT)
        )
        // This runs on every process start. For an id that already exists, the platform keeps the
        // user's channel settings and refreshes the name and description from the current strings.
        for ((id, texts, importance) in channels) {
            nm.createNotificationChannel(NotificationChannel(id, getString(texts.first), importance).apply {
                description = getString(texts.second)
            })
        }
    }
}
