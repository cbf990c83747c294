/*
 * Holds the app's compile-time constants: preference key names, defaults, notification channels
 * and ids, PendingIntent request codes, intent actions and extras, timing intervals, and endpoint
 * strings. As const val they are inlined at each use site. Preference keys are the names values
 * are stored under, so renaming one leaves any previously saved value under the old name, and the
 * code reads the default instead.
 */
package com.example.shakeflashlight

object Constants {
    // ==================== SharedPreferences ====================
    const val PREFS_NAME = "shake_flashlight_prefs"
    const val KEY_SHAKE_LEVEL_FLASHLIGHT = "shake_level_flashlight"
    const val KEY_SHAKE_LEVEL_RECORD_START = "shake_level_record_start"
    const val KEY_SHAKE_LEVEL_RECORD_STOP = "shake_level_record_stop"
    const val KEY_SHAKE_LEVEL_EMERGENCY = "shake_level_emergency"
    const val KEY_BRIGHTNESS = "flashlight_brightness"
    const val KEY_AUTO_START = "auto_start_enabled"
    const val KEY_SERVICE_ENABLED = "service_enabled"
    const val KEY_FIRST_LAUNCH = "first_launch"
    const val KEY_BATTERY_GUIDE_SHOWN = "battery_guide_shown"
    const val KEY_AUTO_START_GUIDE_SHOWN = "auto_start_guide_shown"

    // ==================== 默认值 ====================
    const val DEFAULT_SENSITIVITY = 5
    const val DEFAULT_BRIGHTNESS = 100

    // ==================== 服务 ====================
    const val FOREGROUND_SERVICE_ID = 1001

    // ==================== 重启相关 ====================
    const val ACTION_RESTART_SERVICE = "com.example.shakeflashlight.ACTION_RESTART_SERVICE"
    const val ACTION_STOP_SERVICE = "com.example.shakeflashlight.ACTION_STOP_SERVICE"
    const val REQUEST_CODE_RESTART = 1003
    /**
     * BootReceiver waits this long after boot or unlock before starting the service: 5000 ms,
     * which is 5 s.
     */
    const val RESTART_DELAY_MS = 5000L

    // ==================== 保活 Alarm ====================
    const val KEEP_ALIVE_INTERVAL_MS = 300000L // 5分钟
    /**
     * Request codes give PendingIntents separate identities. The codes here (1002, 1003, 1005,
     * 1006, 1007) are all different from each other.
     */
    const val REQUEST_CODE_KEEP_ALIVE = 1002

    // ==================== 摇晃检测 ====================
    const val SENSOR_SAMPLING_DELAY_US = 30000
    /**
     * Both values are in microseconds. 30000 µs is about 33 samples per second, and 100000 µs is
     * 10 per second.
     */
    const val SENSOR_LOW_POWER_DELAY_US = 100000

    // ==================== 录音相关 Action ====================
    const val ACTION_START_RECORDING = "com.example.shakeflashlight.ACTION_START_RECORDING"
    const val ACTION_STOP_RECORDING = "com.example.shakeflashlight.ACTION_STOP_RECORDING"
    const val ACTION_MARK_EMERGENCY_RECORDING = "com.example.shakeflashlight.ACTION_MARK_EMERGENCY_RECORDING"
    const val EXTRA_RECORDING_EMERGENCY = "extra_recording_emergency"

    // ==================== API / 网络 ====================
    private const val API_SCHEME = "https"
    /**
     * The base ends with a slash because the derived values append paths with no leading slash.
     * For example, CAROUSEL_API_URL is the base followed by "api/get_carousel_images.php".
     * ANNOUNCEMENT_API_PATH is kept relative in the same form.
     */
    const val API_BASE_URL = "$API_SCHEME://api.app.example/"
    const val CAROUSEL_API_URL = "${API_BASE_URL}api/get_carousel_images.php"
    const val API_SEED = "YOUR_API_SEED"
    const val ANNOUNCEMENT_API_PATH = "api/get_announcement.php"
    const val LANGPACK_MANIFEST_URL = "${API_BASE_URL}langpacks/manifest.json"

    // ==================== 公告 ====================
    const val KEY_ANNOUNCEMENT_LAST_SEEN = "announcement_last_seen"
    const val KEY_ANNOUNCEMENT_LAST_CHECK = "announcement_last_check"
    const val KEY_LANGPACK_META = "langpack_meta_json"

    /**
     * 30 × 60 × 1000 = 1,800,000 ms, which is 30 minutes. The L on the last factor makes the
     * product a Long, matching the other millisecond values.
     */
    const val ANNOUNCEMENT_CHECK_INTERVAL_MS = 30 * 60 * 1000L
    const val ANNOUNCEMENT_NOTIFICATION_ID = 1009
    const val ANNOUNCEMENT_CHANNEL_ID = "announcement_channel"
    const val ANNOUNCEMENT_CHANNEL_ID_V2 = "announcement_channel_v2"
    const val EXTRA_ANNOUNCEMENT_ID = "extra_announcement_id"

    // ==================== 语言包增量更新 ====================
    const val KEY_LANGPACK_LAST_CHECK = "langpack_last_check"
    const val LANGPACK_CHECK_INTERVAL_MS = 30 * 60 * 1000L  // 30 分钟检测一次
    const val RECORDING_DB_NAME = "recordings.db"
    const val RECORDING_DB_VERSION = 2
    const val RECORDING_DIR_NAME = "Recordings"
    /**
     * The notification ids here (1001, 1003, 1004, 1008, 1009, 10086) are all different, so
     * posting one never replaces another that uses the same id.
     */
    const val WARNING_NOTIFICATION_ID = 10086 // 警告通知ID
    const val EMERGENCY_CHANNEL_ID = "flashlight_emergency_channel" // 紧急通知通道
    const val IMAGE_DIR_NAME = "carousel_images"
    const val KEY_CAROUSEL_IMAGES = "carousel_images"
    const val KEY_CAROUSEL_LINKS = "carousel_links"
    const val KEY_CAROUSEL_VERSION = "carousel_version"
    const val IMAGE_MAX_SIZE = 1080
    const val IMAGE_COMPRESS_QUALITY = 80
    const val KEY_LAST_LOG_UPLOAD = "last_log_upload_time"
    const val LOG_UPLOAD_INTERVAL_MS = 10 * 60 * 1000L // 10分钟
    /**
     * The port is above 1023, so binding it needs no privileged-port permission.
     */
    const val WEB_SERVER_PORT = 8973
    const val KEY_WEB_TOKEN = "web_access_token"

    const val KEY_SENSITIVITY = "shake_sensitivity"
    const val KEY_SHAKE_CALIBRATION = "shake_calibration_json"

    const val NOTIFICATION_CHANNEL_ID = "flashlight_service_channel"

    // ==================== Notifications ====================

    const val WARNING_CHANNEL_ID = "flashlight_warning_channel"
    const val RECORDING_CHANNEL_ID = "recording_service_channel"
    const val RECORDING_NOTIFICATION_ID = 1003
    const val RECORDING_SAVED_CHANNEL_ID = "recording_saved_channel"
    const val AI_DONE_CHANNEL_ID = "recording_ai_done_channel"
    const val RECORDING_SAVED_NOTIFICATION_ID = 1004
    const val AI_DONE_NOTIFICATION_ID = 1008
    const val REQUEST_CODE_RECORDING_STOP_ACTION = 1005
    const val REQUEST_CODE_RECORDING_CONTENT = 1006
    const val REQUEST_CODE_RECORDING_SAVED = 1007

    // URL 资源
    const val URL_QWEN_AI = "https://chat.qwen.ai"  // Qwen AI
    const val URL_OVERSEA_AI = "https://duck.ai"    // 海外 AI
    const val KEY_URL_GROUP = "https://group.example/join"
    const val KEY_URL_DOMESTIC = "https://shop.example/item"
    const val KEY_URL_GLOBAL = "https://social.example/profile"

    // ==================== Other ====================

    // 录音参数
    const val RECORDING_SAMPLE_RATE = 16000        // 16kHz
    /**
     * 60 × 60 × 1000 = 3,600,000 ms.
     */
    const val RECORDING_MAX_DURATION_MS = 60 * 60 * 1000L   // 最大录音时长：60 分钟

    // ==================== AI 服务商配置 ====================
    const val KEY_AI_PROVIDERS = "ai_providers_json"

    // ==================== 授权系统 ====================
    const val KEY_LICENSE_SNAPSHOT = "license_snapshot_json"
    const val KEY_LICENSE_LAST_CHECK = "license_last_check"
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
     */
    const val LICENSE_CHECK_INTERVAL_MS = 24 * 60 * 60 * 1000L  // 24 小时检测一次
    const val LICENSE_INIT_TIMEOUT_MS = 5000L                   // 授权检查超时
    /**
     * This value and the next are in seconds, not milliseconds like the other intervals: 3 × 24 ×
     * 3600 = 259,200 s and 7 × 24 × 3600 = 604,800 s.
     */
    const val OFFLINE_GRACE_TRIAL_SECONDS = 3 * 24 * 3600L      // 试用版离线宽限 3 天
    const val OFFLINE_GRACE_ACTIVE_SECONDS = 7 * 24 * 3600L     // 付费版离线宽限 7 天
}
