/*
 * Restarts the background service after boot or user unlock, but only when the auto-start
 * preference is on. It first sets the service-enabled flag, then after Constants.RESTART_DELAY_MS
 * it checks the license and starts FlashlightService.
 */
package com.example.shakeflashlight

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Any other action, or a null intent, does nothing.
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_USER_UNLOCKED -> {
                // The application context is used because the posted runnable runs about 5 s
                // later, after onReceive has returned; goAsync keeps the broadcast (and so the
                // process) alive until then.
                val appContext = context.applicationContext
                val prefs = PrefsHelper.getInstance(appContext)
                if (prefs.isAutoStartEnabled) {
                    AppLogger.i("Boot", "Boot/Unlock received (${intent?.action}), scheduling service start in 5s")
                    // 确保服务启用标志为true
                    prefs.isServiceEnabled = true
                    // 使用 Handler 延迟 5 秒启动服务
                    val handler = Handler(Looper.getMainLooper())
                    // pendingResult.finish sits in finally, so it runs on every path. That covers
                    // a normal start, the early return for a failed license check, and an
                    // exception from startService.
                    val pendingResult = goAsync()
                    handler.postDelayed({
                        try {
                            // 检查授权是否有效
                            if (!LicenseManager.canUse(appContext)) {
                                AppLogger.w("License", "授权失效，开机自启动跳过服务拉起")
                                return@postDelayed
                            }
                            FlashlightService.startService(appContext)
                        } finally {
                            pendingResult.finish()
                        }
                    }, Constants.RESTART_DELAY_MS)
                } else {
                    AppLogger.d("Boot", "Boot/Unlock received but auto-start disabled")
                }
            }
        }
    }
}
