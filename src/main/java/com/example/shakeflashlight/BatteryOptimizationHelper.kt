/*
 * Detects the device maker once from Build.MANUFACTURER and Build.BRAND, then uses that cached
 * result to choose localized guide texts and a maker-specific auto-start settings screen. The lazy
 * vendor property runs detection on first access, and every later call reads the same value. init
 * stores an app name that each guide string receives as its format argument; without init, a
 * built-in default name is used. openAutoStartSettings tries the maker's auto-start component
 * first and falls back to the system app-details page for this package.
 */
package com.example.shakeflashlight

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * 电池优化白名单引导助手
 * 帮助用户将应用加入后台白名单，避免被系统清理
 */
object BatteryOptimizationHelper {

    /**
     * Null until init runs. It is read only through safeAppName, so guide texts built before init
     * use the default name.
     */
    private var appName: String? = null

    /**
     * 初始化应用名称（用于生成引导文本）
     */
    fun init(appName: String) {
        // A later call replaces the name, but Pairs returned earlier keep the text they were built
        // with.
        this.appName = appName
    }

    private val safeAppName: String
        get() = appName ?: "摇一摇别怕"

    /**
     * 设备厂商枚举
     */
    enum class Vendor {
        XIAOMI, HUAWEI, OPPO, VIVO, SAMSUNG, MEIZU, LENOVO, ZTE, OTHER
    }

    /**
     * 缓存的厂商检测结果（设备不变，只检测一次）
     */
    val vendor: Vendor by lazy { detectVendorInternal() }

    /**
     * 获取厂商名称（用于日志）
     */
    fun getVendorName(): String {
        // Used only for logging. Detection reads these same two fields in lowercase.
        return "${Build.MANUFACTURER} (${Build.BRAND})"
    }

    /**
     * 记录设备信息
     */
    fun logDeviceInfo() {
        // Reading vendor here triggers the lazy detection if nothing has read it before.
        AppLogger.i("Battery", "设备厂商: ${getVendorName()}, 识别为: ${vendor.name}")
    }

    /**
     * 检测当前设备厂商（返回缓存的结果）
     */
    fun detectVendor(): Vendor = vendor

    /**
     * 内部厂商检测逻辑
     */
    private fun detectVendorInternal(): Vendor {
        // Kotlin's lowercase() uses the root locale, so the substring checks are case-insensitive
        // and do not depend on the device language.
        val manufacturer = Build.MANUFACTURER.lowercase()
        val brand = Build.BRAND.lowercase()

        // Branches are tested top to bottom and the first match wins, so a value containing
        // keywords from two branches lands in the earlier one. Matching is by substring, so any
        // value that contains a keyword counts. For example, manufacturer "abc" with brand "xyz"
        // matches no branch and gives OTHER.
        return when {
            manufacturer.contains("xiaomi") || brand.contains("xiaomi") || brand.contains("redmi") ->
                Vendor.XIAOMI

            manufacturer.contains("huawei") || brand.contains("huawei") || brand.contains("honor") ->
                Vendor.HUAWEI

            manufacturer.contains("oppo") || brand.contains("oppo") || brand.contains("oneplus") || brand.contains("realme") ->
                Vendor.OPPO

            manufacturer.contains("vivo") || brand.contains("vivo") || brand.contains("iqoo") ->
                Vendor.VIVO

            manufacturer.contains("samsung") || brand.contains("samsung") ->
                Vendor.SAMSUNG

            manufacturer.contains("meizu") || brand.contains("meizu") || brand.contains("mblu") ->
                Vendor.MEIZU

            manufacturer.contains("lenovo") || brand.contains("lenovo") ->
                Vendor.LENOVO

            manufacturer.contains("zte") || brand.contains("zte") || brand.contains("nubia") ->
                Vendor.ZTE

            else -> Vendor.OTHER
        }
    }

    /**
     * 获取电池优化引导文本
     */
    fun getBatteryOptimizationGuide(context: Context): Pair<String, String> {
        val name = safeAppName
        // The when has no else and covers every Vendor constant, so adding a constant to the enum
        // causes a compile error here until it gets its own title and message pair.
        return when (vendor) {
            Vendor.XIAOMI -> Pair(
                context.getString(R.string.battery_opt_guide_xiaomi_title),
                context.getString(R.string.battery_opt_guide_xiaomi_msg, name)
            )
            Vendor.HUAWEI -> Pair(
                context.getString(R.string.battery_opt_guide_huawei_title),
                context.getString(R.string.battery_opt_guide_huawei_msg, name)
            )
            Vendor.OPPO -> Pair(
                context.getString(R.string.battery_opt_guide_oppo_title),
                context.getString(R.string.battery_opt_guide_oppo_msg, name)
            )
            Vendor.VIVO -> Pair(
                context.getString(R.string.battery_opt_guide_vivo_title),
                context.getString(R.string.battery_opt_guide_vivo_msg, name)
            )
            Vendor.SAMSUNG -> Pair(
                context.getString(R.string.battery_opt_guide_samsung_title),
                context.getString(R.string.battery_opt_guide_samsung_msg, name)
            )
            Vendor.MEIZU -> Pair(
                context.getString(R.string.battery_opt_guide_meizu_title),
                context.getString(R.string.battery_opt_guide_meizu_msg, name)
            )
            Vendor.LENOVO -> Pair(
                context.getString(R.string.battery_opt_guide_lenovo_title),
                context.getString(R.string.battery_opt_guide_lenovo_msg, name)
            )
            Vendor.ZTE -> Pair(
                context.getString(R.string.battery_opt_guide_zte_title),
                context.getString(R.string.battery_opt_guide_zte_msg, name)
            )
            Vendor.OTHER -> Pair(
                context.getString(R.string.battery_opt_guide_other_title),
                context.getString(R.string.battery_opt_guide_other_msg, name)
            )
        }
    }

    // ==================== 厂商特定的自启动设置 ====================

    /**
     * 获取厂商特定的自启动设置组件
     *
     * @return ComponentName 或 null（如果没有特定的自启动设置页面）
     */
    fun getAutoStartComponent(): ComponentName? {
        // Only four vendors get a component. Each is a fixed package and class pair that may not
        // exist on a given device, which is why openAutoStartSettings checks resolveActivity
        // before starting it.
        return when (vendor) {
            Vendor.XIAOMI -> {
                // 小米自启动管理
                ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
            }
            Vendor.HUAWEI -> {
                // 华为启动管理
                ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
            }
            Vendor.OPPO -> {
                // OPPO自启动管理
                ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")
            }
            Vendor.VIVO -> {
                // vivo自启动管理
                ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
            }
            // 三星、魅族、联想、中兴等设备无特定页面，调用方回退到应用详情页
            Vendor.SAMSUNG,
            Vendor.MEIZU,
            Vendor.LENOVO,
            Vendor.ZTE,
            Vendor.OTHER -> null
        }
    }

    /**
     * 尝试通过厂商特定的 Intent 打开自启动设置页面
     * 如果打开失败，回退到应用详情页
     *
     * @return true 如果成功打开了自启动设置页面或应用详情页
     */
    fun openAutoStartSettings(context: Context): Boolean {
        // 尝试厂商特定的自启动设置页面
        val component = getAutoStartComponent()
        // FLAG_ACTIVITY_NEW_TASK is needed because the caller may pass a non-Activity context, and
        // starting an activity from one without this flag throws.
        val autoStartIntent = component?.let {
            Intent().apply {
                setComponent(it)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }

        // 检查是否可以解析该 Intent
        if (autoStartIntent != null && runCatching { autoStartIntent.resolveActivity(context.packageManager) }.getOrNull() != null) {
            // startActivity can still throw after the intent resolves, for example when the target
            // activity is not exported. The exception is caught, and control falls through to the
            // details page.
            val result = runCatching {
                context.startActivity(autoStartIntent)
                true
            }
            // This is true only when startActivity returned without throwing.
            if (result.getOrDefault(false)) {
                return true
            }
        }

        // 回退到应用详情页
        val detailIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Returns false only when the details page also fails to start. A true result does not say
        // which of the two pages opened.
        return runCatching {
            context.startActivity(detailIntent)
            true
        }.getOrElse { false }
    }

    /**
     * 获取自启动引导文本（系统特定）
     * 返回 Pair<标题, 内容>
     */
    fun getAutoStartGuide(context: Context): Pair<String, String> {
        val name = safeAppName
        // Unlike the battery guide, this when ends in else, so the other five constants share the
        // generic texts. A new enum constant would silently get them too.
        return when (vendor) {
            Vendor.XIAOMI -> Pair(
                context.getString(R.string.battery_autostart_guide_xiaomi_title),
                context.getString(R.string.battery_autostart_guide_xiaomi_msg, name)
            )
            Vendor.HUAWEI -> Pair(
                context.getString(R.string.battery_autostart_guide_huawei_title),
                context.getString(R.string.battery_autostart_guide_huawei_msg, name)
            )
            Vendor.OPPO -> Pair(
                context.getString(R.string.battery_autostart_guide_oppo_title),
                context.getString(R.string.battery_autostart_guide_oppo_msg, name)
            )
            Vendor.VIVO -> Pair(
                context.getString(R.string.battery_autostart_guide_vivo_title),
                context.getString(R.string.battery_autostart_guide_vivo_msg, name)
            )
            else -> Pair(
                context.getString(R.string.battery_autostart_guide_other_title),
                context.getString(R.string.battery_autostart_guide_other_msg, name)
            )
        }
    }
}
