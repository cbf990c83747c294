/*
 * Logs the install trigger and unregisters the update download receiver on the activity's handler
 * thread.
 */
package com.example.shakeflashlight

class UpdateInstallCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.handler.post {
            AppLogger.i("Update", "更新安装已触发")
            UpdateChecker.unregisterDownloadReceiver(activity)
        }
    }
}
