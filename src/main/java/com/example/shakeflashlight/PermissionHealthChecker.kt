/*
 * Builds a fixed list of seven health items describing what the app is currently allowed to do,
 * and starts the settings flow that fixes any one of them. collect reads the live state of camera
 * and microphone permissions, notifications, battery optimization exemption and unknown-source
 * installs, and pairs each item with a FixKind. hasBlockingIssue and nextActionable both work from
 * that list, and launchFix dispatches on the chosen item's FixKind. Settings intents go through
 * startWithFallback and end at openAppDetails when a page is missing. Items are immutable
 * snapshots, so collect has to run again to see a change made in settings.
 */
package com.example.shakeflashlight

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * 权限自检项的收集与补全入口。
 *
 * 设计：
 * - [Item.trigger] 标记必需项，参与 [hasBlockingIssue] 判定。相机、通知与电池白名单为必需项，
 *   其余项不参与拦截。
 * - 开机自启动 / 厂商电池项标记为 [Status.UNKNOWN]。
 */
object PermissionHealthChecker {

    /**
     * UNKNOWN marks items whose state the code cannot query, and nextActionable treats it like
     * MISSING in its second pass.
     */
    enum class Status { GRANTED, MISSING, UNKNOWN }

    /**
     * Each value selects one branch of launchFix, and NONE does nothing.
     */
    enum class FixKind {
        REQUEST_RUNTIME,
        OPEN_NOTIFICATION_SETTINGS,
        OPEN_UNKNOWN_APP_SOURCES,
        REQUEST_IGNORE_BATTERY,
        OPEN_AUTOSTART,
        OPEN_APP_SETTINGS,
        NONE
    }

    /**
     * id is a fixed string key and titleRes/descRes are string resource ids; status reflects the
     * moment collect ran.
     */
    data class Item(
        val id: String,
        val titleRes: Int,
        val descRes: Int,
        val status: Status,
        /** 该项是否为必需项；true 且缺失时 [hasBlockingIssue] 返回 true */
        val trigger: Boolean,
        val permission: String? = null,
        val fixKind: FixKind = FixKind.NONE
    )

    /**
     * List order matters because nextActionable returns the first match, so camera, notification
     * and battery are offered first. autostart and vendor_battery are always UNKNOWN here.
     */
    fun collect(context: Context): List<Item> {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val notifOk = NotificationManagerCompat.from(context).areNotificationsEnabled()
        /**
         * GRANTED means the package is exempt from battery optimization, not that optimization is
         * off globally.
         */
        val batteryOk = powerManager.isIgnoringBatteryOptimizations(context.packageName)
        val unknownSourcesOk = context.packageManager.canRequestPackageInstalls()
        return listOf(
            Item("camera", R.string.health_item_camera_title, R.string.health_item_camera_desc,
                runtimeStatus(context, Manifest.permission.CAMERA), trigger = true,
                permission = Manifest.permission.CAMERA, fixKind = FixKind.REQUEST_RUNTIME),
            Item("notification", R.string.health_item_notification_title, R.string.health_item_notification_desc,
                if (notifOk) Status.GRANTED else Status.MISSING, trigger = true,
                permission = null, fixKind = FixKind.OPEN_NOTIFICATION_SETTINGS),
            Item("battery", R.string.health_item_battery_title, R.string.health_item_battery_desc,
                if (batteryOk) Status.GRANTED else Status.MISSING, trigger = true,
                permission = null, fixKind = FixKind.REQUEST_IGNORE_BATTERY),
            Item("mic", R.string.health_item_mic_title, R.string.health_item_mic_desc,
                runtimeStatus(context, Manifest.permission.RECORD_AUDIO), trigger = false,
                permission = Manifest.permission.RECORD_AUDIO, fixKind = FixKind.REQUEST_RUNTIME),
            Item("unknown_install", R.string.health_item_unknown_install_title, R.string.health_item_unknown_install_desc,
                if (unknownSourcesOk) Status.GRANTED else Status.MISSING, trigger = false,
                permission = null, fixKind = FixKind.OPEN_UNKNOWN_APP_SOURCES),
            Item("autostart", R.string.health_item_autostart_title, R.string.health_item_autostart_desc,
                Status.UNKNOWN, trigger = false,
                permission = null, fixKind = FixKind.OPEN_AUTOSTART),
            Item("vendor_battery", R.string.health_item_vendor_battery_title, R.string.health_item_vendor_battery_desc,
                Status.UNKNOWN, trigger = false,
                permission = null, fixKind = FixKind.OPEN_APP_SETTINGS)
        )
    }

    /**
     * Example: notification MISSING with mic MISSING gives true because notification is required,
     * while only mic MISSING gives false.
     */
    fun hasBlockingIssue(items: List<Item>): Boolean = items.any { it.trigger && it.status == Status.MISSING }

    fun nextActionable(items: List<Item>): Item? {
        // The first pass prefers a required missing item, and the second falls back to any item
        // that is not GRANTED, including UNKNOWN ones. Example: with everything grantable granted,
        // this returns autostart. A list from collect therefore never yields null.
        items.firstOrNull { it.trigger && it.status == Status.MISSING }?.let { return it }
        return items.firstOrNull { it.status != Status.GRANTED }
    }

    /**
     * 拉起单项的补全流程。
     * runtime 权限走 [ActivityCompat.requestPermissions]，失败时回退到应用详情页；
     * 其它项跳系统设置，页面不可用时同样回退到应用详情页。
     */
    fun launchFix(activity: Activity, item: Item) {
        when (item.fixKind) {
            FixKind.REQUEST_RUNTIME -> {
                // Without a permission name there is nothing to request, so the branch returns
                // silently.
                val perm = item.permission ?: return
                try {
                    // The result arrives asynchronously in the activity's
                    // onRequestPermissionsResult, tagged with FIX_REQUEST_CODE.
                    ActivityCompat.requestPermissions(activity, arrayOf(perm), FIX_REQUEST_CODE)
                } catch (e: Exception) {
                    openAppDetails(activity)
                }
            }
            FixKind.OPEN_NOTIFICATION_SETTINGS -> startWithFallback(activity,
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                    // EXTRA_APP_PACKAGE points the page at this app's notification settings rather
                    // than the global list.
                    putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                })
            FixKind.OPEN_UNKNOWN_APP_SOURCES -> startWithFallback(activity,
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}")))
            FixKind.REQUEST_IGNORE_BATTERY -> startWithFallback(activity,
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    // The package: data URI tells the system which app to exempt.
                    data = Uri.parse("package:${activity.packageName}")
                })
            FixKind.OPEN_AUTOSTART -> {
                // A false result only shows a toast and, unlike the other branches, does not fall
                // back to the app details page.
                val opened = BatteryOptimizationHelper.openAutoStartSettings(activity)
                if (!opened) Toast.makeText(activity, R.string.perm_auto_start_not_found, Toast.LENGTH_SHORT).show()
            }
            FixKind.OPEN_APP_SETTINGS -> openAppDetails(activity)
            FixKind.NONE -> Unit
        }
    }

    /**
     * Maps checkSelfPermission onto two states and never produces UNKNOWN.
     */
    private fun runtimeStatus(context: Context, permission: String): Status =
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            Status.GRANTED
        } else {
            Status.MISSING
        }

    private fun startWithFallback(activity: Activity, intent: Intent) {
        // Only ActivityNotFoundException triggers the fallback, and any other exception propagates
        // to the caller.
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            openAppDetails(activity)
        }
    }

    private fun openAppDetails(activity: Activity) {
        // This is the last fallback; if this page is missing too, the failure is only logged and
        // the user sees nothing.
        try {
            activity.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${activity.packageName}"))
            )
        } catch (e: ActivityNotFoundException) {
            AppLogger.w("Permission", "应用详情页不可用，放弃权限引导")
        }
    }

    /** requestPermissions 使用的请求码 */
    const val FIX_REQUEST_CODE = 43001
}
