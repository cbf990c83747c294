/*
 * Gives the app a single SharedPreferences file behind a process-wide singleton with typed
 * properties. Each getter supplies a default for an absent key. Setters write with apply, which
 * returns before the disk write, except setLangpackMetaJson, which commits synchronously. Numbers
 * are clamped only in setters, while shake levels pass through sanitize on both read and write.
 * List and map values are stored as Gson JSON strings and read back as empty when missing or
 * unparseable.
 */
package com.example.shakeflashlight

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

/**
 * SharedPreferences 的单一入口（key 集中在本类）。
 *
 * - 数值字段在 setter 内做 `coerceIn` 收敛（如 [brightness] / [sensitivity]）；
 * - 列表 / 映射字段统一用 Gson 序列化为 JSON 存单字段（[carouselImages] / [carouselLinks]）；
 * - 单例通过双重检查锁定，使用 `applicationContext` 构建。
 */
class PrefsHelper private constructor(context: Context) {

    /**
     * One private preferences file named by Constants.PREFS_NAME backs every property.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * A single Gson instance is shared by the carousel list and map accessors.
     */
    private val gson = Gson()

    companion object {
        @Volatile
        private var instance: PrefsHelper? = null

        // Double-checked locking on the volatile field builds at most one instance. The first
        // caller's context is converted to applicationContext so no Activity is retained, and
        // later contexts are ignored.
        fun getInstance(context: Context): PrefsHelper {
            return instance ?: synchronized(this) {
                instance ?: PrefsHelper(context.applicationContext).also { instance = it }
            }
        }
    }

    var isAutoStartEnabled: Boolean
        get() = prefs.getBoolean(Constants.KEY_AUTO_START, false)
        set(value) = prefs.edit().putBoolean(Constants.KEY_AUTO_START, value).apply()

    var isAutoStartGuideShown: Boolean
        get() = prefs.getBoolean(Constants.KEY_AUTO_START_GUIDE_SHOWN, false)
        set(value) = prefs.edit().putBoolean(Constants.KEY_AUTO_START_GUIDE_SHOWN, value).apply()

    var isBatteryGuideShown: Boolean
        get() = prefs.getBoolean(Constants.KEY_BATTERY_GUIDE_SHOWN, false)
        set(value) = prefs.edit().putBoolean(Constants.KEY_BATTERY_GUIDE_SHOWN, value).apply()

    var sensitivity: Int
        get() = prefs.getInt(Constants.KEY_SENSITIVITY, Constants.DEFAULT_SENSITIVITY)
        set(value) = prefs.edit().putInt(Constants.KEY_SENSITIVITY, value.coerceIn(1, 10)).apply()

    /** 各级摇晃动作强度；读写均经 sanitize 收敛 */
    var shakeLevels: ShakeActionLevels
        get() = ShakeActionLevels.sanitize(
            ShakeActionLevels(
                flashlight = prefs.getInt(Constants.KEY_SHAKE_LEVEL_FLASHLIGHT, ShakeActionLevels.DEFAULT.flashlight),
                recordStart = prefs.getInt(Constants.KEY_SHAKE_LEVEL_RECORD_START, ShakeActionLevels.DEFAULT.recordStart),
                recordStop = prefs.getInt(Constants.KEY_SHAKE_LEVEL_RECORD_STOP, ShakeActionLevels.DEFAULT.recordStop),
                emergency = prefs.getInt(Constants.KEY_SHAKE_LEVEL_EMERGENCY, ShakeActionLevels.DEFAULT.emergency)
            )
        )
        set(value) {
            // Values are sanitized before storing so the four persisted keys match what the getter
            // would return.
            val clean = ShakeActionLevels.sanitize(value)
            // One editor writes all four keys, so they are applied together.
            prefs.edit()
                .putInt(Constants.KEY_SHAKE_LEVEL_FLASHLIGHT, clean.flashlight)
                .putInt(Constants.KEY_SHAKE_LEVEL_RECORD_START, clean.recordStart)
                .putInt(Constants.KEY_SHAKE_LEVEL_RECORD_STOP, clean.recordStop)
                .putInt(Constants.KEY_SHAKE_LEVEL_EMERGENCY, clean.emergency)
                .apply()
        }

    /** 摇晃校准结果（JSON）；未设置时为空串 */
    var shakeCalibrationJson: String
        get() = prefs.getString(Constants.KEY_SHAKE_CALIBRATION, null) ?: ""
        set(value) = prefs.edit().putString(Constants.KEY_SHAKE_CALIBRATION, value).apply()

    var isServiceEnabled: Boolean
        get() = prefs.getBoolean(Constants.KEY_SERVICE_ENABLED, false)
        set(value) = prefs.edit().putBoolean(Constants.KEY_SERVICE_ENABLED, value).apply()

    var brightness: Int
        get() = prefs.getInt(Constants.KEY_BRIGHTNESS, Constants.DEFAULT_BRIGHTNESS)
        set(value) = prefs.edit().putInt(Constants.KEY_BRIGHTNESS, value.coerceIn(1, 100)).apply()

    /**
     * The flag defaults to true, so isFirstLaunch stays true until this writes false.
     */
    fun setFirstLaunchCompleted() = prefs.edit().putBoolean(Constants.KEY_FIRST_LAUNCH, false).apply()

    val isFirstLaunch: Boolean
        get() = prefs.getBoolean(Constants.KEY_FIRST_LAUNCH, true)

    var carouselImages: List<String>
        get() {
            // A missing key returns an empty list without invoking Gson.
            val json = prefs.getString(Constants.KEY_CAROUSEL_IMAGES, null) ?: return emptyList()
            return try {
                // The anonymous TypeToken subclass keeps the generic List<String> type that Gson
                // needs at runtime.
                val type = object : TypeToken<List<String>>() {}.type
                // A null parse result becomes an empty list, and malformed JSON is caught below
                // with the same result.
                gson.fromJson(json, type) ?: emptyList()
            } catch (_: Exception) {
                emptyList()
            }
        }
        set(value) = prefs.edit().putString(Constants.KEY_CAROUSEL_IMAGES, gson.toJson(value)).apply()

    var carouselVersion: String
        get() = prefs.getString(Constants.KEY_CAROUSEL_VERSION, "") ?: ""
        set(value) = prefs.edit().putString(Constants.KEY_CAROUSEL_VERSION, value).apply()

    /** 轮播图片对应的跳转链接 */
    var carouselLinks: Map<String, String>
        get() {
            // A missing key returns an empty map; otherwise parsing follows the same rules as
            // carouselImages.
            val json = prefs.getString(Constants.KEY_CAROUSEL_LINKS, null) ?: return emptyMap()
            return try {
                val type = object : TypeToken<Map<String, String>>() {}.type
                gson.fromJson(json, type) ?: emptyMap()
            } catch (_: Exception) {
                emptyMap()
            }
        }
        set(value) = prefs.edit().putString(Constants.KEY_CAROUSEL_LINKS, gson.toJson(value)).apply()

    /** 多 AI 供应商配置（JSON）；未设置时为空串 */
    var aiProvidersJson: String
        get() = prefs.getString(Constants.KEY_AI_PROVIDERS, null) ?: ""
        set(value) = prefs.edit().putString(Constants.KEY_AI_PROVIDERS, value).apply()

    /** License 快照（JSON） */
    fun setLicenseSnapshotJson(json: String) =
        prefs.edit().putString("license_snapshot_json", json).apply()

    /**
     * Returns null until setLicenseSnapshotJson has been called.
     */
    fun getLicenseSnapshotJson(): String? = prefs.getString("license_snapshot_json", null)

    /**
     * Web 端访问 token；首次访问懒生成并本地存储。
     *
     * 12 位 hex（约 48 bit）。
     */
    fun getOrCreateWebToken(): String {
        val existing = prefs.getString(Constants.KEY_WEB_TOKEN, null)
        // A stored blank value is treated as missing and replaced.
        if (!existing.isNullOrBlank()) return existing
        // Removing the dashes from a random UUID leaves 32 hex digits, and the first 12 come
        // before the fixed version digit, so every character is random.
        val fresh = UUID.randomUUID().toString().replace("-", "").substring(0, 12)
        prefs.edit().putString(Constants.KEY_WEB_TOKEN, fresh).apply()
        return fresh
    }

    /** 通用 Long 存取 */
    fun putLong(key: String, value: Long) {
        // The key is supplied by the caller, so these values share the same file as every named
        // property.
        prefs.edit().putLong(key, value).apply()
    }

    /**
     * Returns defaultValue, 0 unless one is given, when the key was never written.
     */
    fun getLong(key: String, defaultValue: Long = 0L): Long =
        prefs.getLong(key, defaultValue)

    /** 语言包元数据（JSON）；同步 commit，返回是否写入成功 */
    fun setLangpackMetaJson(json: String): Boolean =
        prefs.edit().putString(Constants.KEY_LANGPACK_META, json).commit()

    /**
     * Returns null until language pack metadata has been stored.
     */
    fun getLangpackMetaJson(): String? = prefs.getString(Constants.KEY_LANGPACK_META, null)

    /** 上次已读的公告标识 */
    var announcementSeen: String
        get() = prefs.getString(Constants.KEY_ANNOUNCEMENT_LAST_SEEN, "") ?: ""
        set(value) = prefs.edit().putString(Constants.KEY_ANNOUNCEMENT_LAST_SEEN, value).apply()
}
