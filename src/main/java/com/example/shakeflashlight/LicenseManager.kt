/*
 * Gets license state from a server through three endpoints (init, check and activate), accepts a
 * response only if its HMAC signature over a canonical string matches, and stores it as a JSON
 * snapshot in preferences. Every allow/deny answer comes from computeState. It reads the snapshot
 * and measures the time since it was saved on the boot clock. It denies use when the wall clock
 * and the boot clock have drifted apart, then applies the remaining time and the offline grace.
 * Network replies are posted to the main looper before parseAndSave runs, so snapshot writes and
 * callbacks happen on the main thread. The last-check timestamp that saveSnapshot writes is what
 * refresh reads for its 24-hour cooldown.
 */
package com.example.shakeflashlight

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.Locale
import kotlin.math.abs

/**
 * 在线授权管理器。
 *
 * 设计要点：
 * 1. 服务端下发授权状态，本类只负责获取、校验签名、缓存与守门。
 * 2. 本地快照以 SystemClock.elapsedRealtime() 为锚计算倒计时；
 *    挂钟与开机锚的差值超过容差即视为系统时间异常，一律不放行。
 * 3. 离线容灾：剩余时间用完后，TRIAL 额外 3 天、ACTIVE 额外 7 天离线宽限，
 *    用完必须联网刷新。
 */
object LicenseManager {

    /**
     * Allowed gap, in seconds (5 minutes), between how far the wall clock and the boot clock have
     * moved since the snapshot anchors were taken.
     */
    private const val CLOCK_TAMPER_TOLERANCE_SECONDS = 300L

    /** 持久化的授权快照（Gson 直接序列化）。 */
    data class LicenseSnapshot(
        val status: String = "UNKNOWN",
        val remainingSeconds: Long = 0L,
        val anchorElapsed: Long = 0L,
        val anchorWall: Long = 0L,
        val expiresAtText: String? = null,
        val permanent: Boolean = false,
        val deviceCode: String = "",
        val trialDays: Int = 0,
        val lastCheckWall: Long = 0L
    )

    /**
     * Only computeState produces these values. OFFLINE_GRACE is never stored, because the snapshot
     * keeps the server's status as a plain string.
     */
    enum class LicenseStatus {
        UNKNOWN, TRIAL, ACTIVE, PERMANENT, OFFLINE_GRACE, EXPIRED, REVOKED
    }

    private val gson = Gson()
    /**
     * Network callbacks are re-posted here, so parseAndSave, the preference writes and the caller
     * callbacks all run on the main thread, whatever thread ApiClient replies on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 读取本地快照（仅内部校验），失败返回 null。 */
    internal fun loadSnapshot(context: Context): LicenseSnapshot? {
        val raw = PrefsHelper.getInstance(context).getLicenseSnapshotJson()
        // A missing, blank or unparsable snapshot gives null, which computeState treats as UNKNOWN
        // and not usable.
        if (raw.isNullOrBlank()) return null
        return try {
            gson.fromJson(raw, LicenseSnapshot::class.java)
        } catch (e: Exception) {
            AppLogger.w("License", "授权快照解析失败，按无快照处理")
            null
        }
    }

    private fun saveSnapshot(context: Context, snapshot: LicenseSnapshot) {
        PrefsHelper.getInstance(context).apply {
            setLicenseSnapshotJson(gson.toJson(snapshot))
            // Keeps a second copy of lastCheckWall as a plain long, because refresh reads this key
            // for its cooldown without parsing the JSON.
            putLong("license_last_check", snapshot.lastCheckWall)
        }
    }

    /**
     * 读取本地快照，仅用于界面展示；
     * 是否放行由 [canUse] 决策，不由 UI 根据 snapshot 字段放行。
     */
    fun peekSnapshot(context: Context): LicenseSnapshot? = loadSnapshot(context)

    /**
     * Returns (allowed, status). canUse and currentStatus both call it, so the UI label and the
     * gate always agree.
     */
    private fun computeState(context: Context): Pair<Boolean, LicenseStatus> {
        val snap = loadSnapshot(context) ?: return false to LicenseStatus.UNKNOWN
        val statusUpper = snap.status.uppercase(Locale.ROOT)
        // Either the flag or the status string grants permanent use, and this skips the clock
        // checks entirely.
        if (snap.permanent || statusUpper == "PERMANENT") return true to LicenseStatus.PERMANENT

        return when (statusUpper) {
            "EXPIRED" -> false to LicenseStatus.EXPIRED
            "REVOKED" -> false to LicenseStatus.REVOKED
            "UNKNOWN" -> false to LicenseStatus.UNKNOWN
            "TRIAL", "ACTIVE" -> {
                // elapsedRealtime restarts at boot, so after a reboot elapsedDelta no longer
                // tracks wallDelta. The tamper check below then usually fails until a new snapshot
                // is saved.
                val elapsedDelta = (SystemClock.elapsedRealtime() - snap.anchorElapsed) / 1000
                val wallDelta = (System.currentTimeMillis() - snap.anchorWall) / 1000
                // Example: 3600 s of boot time has passed but the wall clock moved 172800 s, so
                // the difference is 169200, which is over 300. The result is UNKNOWN and not
                // allowed.
                if (abs(wallDelta - elapsedDelta) > CLOCK_TAMPER_TOLERANCE_SECONDS) {
                    AppLogger.w("License", "检测到系统时间异常，暂不放行")
                    return false to LicenseStatus.UNKNOWN
                }
                // Only the boot clock counts down the time, so changing the wall clock can't
                // extend it.
                val remaining = snap.remainingSeconds - elapsedDelta
                if (remaining > 0) {
                    true to (if (statusUpper == "TRIAL") LicenseStatus.TRIAL else LicenseStatus.ACTIVE)
                } else {
                    // 259200 s is the 3-day TRIAL grace and 604800 s is the 7-day ACTIVE grace
                    // described in the class comment.
                    val grace = if (statusUpper == "TRIAL") 259200L else 604800L
                    // Example: remainingSeconds 3600 and elapsedDelta 100000 give an overage of
                    // 96400. For TRIAL that is at most 259200, so OFFLINE_GRACE is still allowed;
                    // past the grace the result is EXPIRED.
                    val overage = elapsedDelta - snap.remainingSeconds
                    if (overage <= grace) true to LicenseStatus.OFFLINE_GRACE
                    else false to LicenseStatus.EXPIRED
                }
            }
            else -> false to LicenseStatus.UNKNOWN
        }
    }

    /** 判定是否允许当前操作（不暴露底层快照）。 */
    fun canUse(context: Context): Boolean = computeState(context).first

    /** 当前授权状态（仅用于 UI 展示，决策仍以 [canUse] 为准）。 */
    fun currentStatus(context: Context): LicenseStatus = computeState(context).second

    /** 剩余秒数，用于弹窗/气泡显示；无快照返回 -1，永久返回 Long.MAX_VALUE。 */
    fun remainingSeconds(context: Context): Long {
        // Unlike computeState, there is no clock-tamper check or grace here, and the result can be
        // negative. formatRemaining shows any value of zero or less as the zero text.
        val snap = loadSnapshot(context) ?: return -1L
        if (snap.permanent || snap.status.uppercase(Locale.ROOT) == "PERMANENT") return Long.MAX_VALUE
        val elapsedDelta = (SystemClock.elapsedRealtime() - snap.anchorElapsed) / 1000
        return snap.remainingSeconds - elapsedDelta
    }

    /** 将剩余秒数格式化为友好文案（含语种）。 */
    fun formatRemaining(context: Context, seconds: Long): String {
        if (seconds <= 0) return context.getString(R.string.license_remaining_zero)
        // Example: 90061 s gives 1 day, 1 hour and 1 minute, which uses the days/hours string.
        // Minutes only appear when there are no whole days.
        val days = seconds / 86400
        val hours = (seconds % 86400) / 3600
        val minutes = (seconds % 3600) / 60
        return when {
            days > 0 -> context.getString(R.string.license_remaining_days_hours, days, hours)
            hours > 0 -> context.getString(R.string.license_remaining_hours_minutes, hours, minutes)
            else -> context.getString(R.string.license_remaining_minutes, minutes)
        }
    }

    /** 向服务端初始化授权，并缓存校验通过的快照。 */
    fun init(context: Context, callback: ((Boolean) -> Unit)? = null) {
        // The application context is captured by the async callback, so no Activity is kept alive
        // until the reply arrives.
        val app = context.applicationContext
        val sysLang = Locale.getDefault().toLanguageTag()
        val body = mapOf(
            "device_id" to NetworkUtils.getDeviceId(app),
            "device_info" to buildDeviceInfo(app, sysLang),
            "sys_lang" to sysLang
        )
        ApiClient.post("api/license_init.php", body) { ok, resp ->
            mainHandler.post {
                // On a failed request or a rejected response, the stored snapshot is left
                // unchanged and canUse keeps using it.
                if (ok && parseAndSave(app, resp)) {
                    val snap = loadSnapshot(app)
                    AppLogger.i("License", "授权初始化完成: status=${snap?.status}")
                    callback?.invoke(true)
                } else {
                    AppLogger.w("License", "授权初始化失败，沿用本地快照")
                    callback?.invoke(false)
                }
            }
        }
    }

    /** 冷却期内（24h）不重复请求，强制刷新（force=true）可立即联网。 */
    fun refresh(context: Context, force: Boolean = false, callback: ((Boolean) -> Unit)? = null) {
        val app = context.applicationContext
        val now = System.currentTimeMillis()
        val last = PrefsHelper.getInstance(app).getLong("license_last_check", 0L)
        // The cooldown is 86,400,000 ms of wall-clock time. With no stored check the last value is
        // 0, so the first call goes through. If the clock is set back, now - last is negative and
        // the request is skipped.
        if (!force && now - last < 24 * 3600 * 1000L) {
            // Even the skip path reports through mainHandler, so callers always get the callback
            // asynchronously and reported as success.
            callback?.let { mainHandler.post { it(true) } }
            return
        }
        val body = mapOf(
            "device_id" to NetworkUtils.getDeviceId(app),
            "sys_lang" to Locale.getDefault().toLanguageTag()
        )
        ApiClient.post("api/license_check.php", body) { ok, resp ->
            mainHandler.post {
                if (ok && parseAndSave(app, resp)) {
                    val snap = loadSnapshot(app)
                    AppLogger.i("License", "授权状态已刷新: status=${snap?.status}")
                    callback?.invoke(true)
                } else {
                    AppLogger.w("License", "授权状态刷新失败，保留本地快照")
                    callback?.invoke(false)
                }
            }
        }
    }

    /**
     * 输入密钥激活。
     * callback(success, message)：成功时 message 为成功文案；
     * 失败时 message 为 [mapActivateError] 映射出的错误文案。
     */
    fun activate(context: Context, key: String, callback: (Boolean, String) -> Unit) {
        val app = context.applicationContext
        val sysLang = Locale.getDefault().toLanguageTag()
        val body = mapOf(
            "device_id" to NetworkUtils.getDeviceId(app),
            "license_key" to key,
            "device_info" to buildDeviceInfo(app, sysLang)
        )
        ApiClient.post("api/license_activate.php", body) { ok, resp ->
            mainHandler.post {
                // Success needs both a transport success and a signed, saved snapshot. The device
                // code is logged only in masked form.
                if (ok && parseAndSave(app, resp)) {
                    val dc = loadSnapshot(app)?.deviceCode
                    AppLogger.i("License", "密钥激活成功: deviceCode=${maskDeviceCode(dc)}")
                    callback(true, app.getString(R.string.license_activated))
                } else {
                    AppLogger.w("License", "密钥激活失败")
                    // resp is passed on even when the transport succeeded but the signature check
                    // failed, so the server's error fields can still pick the message.
                    callback(false, mapActivateError(app, resp))
                }
            }
        }
    }

    /** 校验响应签名并落盘快照；返回是否成功落盘。 */
    private fun parseAndSave(context: Context, resp: String?): Boolean {
        if (resp.isNullOrBlank()) return false
        return try {
            val obj = JsonParser.parseString(resp).asJsonObject
            // success must be exactly JSON true. A missing, null or false value rejects the
            // response before any signature work.
            if (obj.get("success")?.takeIf { !it.isJsonNull }?.asBoolean != true) return false
            val status = obj.get("status")?.takeIf { !it.isJsonNull }?.asString ?: return false
            // Without a permanent field, the flag is inferred from status, with a case-sensitive
            // compare here, unlike computeState's uppercase compare.
            val permanent = obj.get("permanent")?.takeIf { !it.isJsonNull }?.asBoolean
                ?: (status == "PERMANENT")
            val remaining = obj.get("remaining_seconds")?.takeIf { !it.isJsonNull }?.asLong ?: 0L
            val expiresAt = obj.get("expires_at")?.takeIf { !it.isJsonNull }?.asString
            val serverTime = obj.get("server_time")?.takeIf { !it.isJsonNull }?.asLong ?: 0L
            val respSig = obj.get("resp_sig")?.takeIf { !it.isJsonNull }?.asString?.trim() ?: ""

            // 签名规范串：设备ID|状态|剩余秒数|永久标记|到期时间|服务器时间
            val deviceIdLower = NetworkUtils.getDeviceId(context).trim().lowercase(Locale.US)
            val permFlag = if (permanent) "1" else "0"
            val expiresAtStr = expiresAt ?: ""
            // The field order and formatting must match the server exactly: trimmed lowercase
            // device id, remaining as a decimal long, the permanent flag as 1/0, an empty string
            // for a missing expires_at, and 0 for a missing server_time.
            val canonical = "$deviceIdLower|$status|$remaining|$permFlag|$expiresAtStr|$serverTime"
            val expectedSig = ApiClient.computeHmacSha256(canonical)
            // The signature must be 64 characters; it is lowercased and compared in constant time.
            // On any mismatch nothing is written.
            if (respSig.length != 64 || !constantTimeEquals(respSig.lowercase(Locale.US), expectedSig)) {
                AppLogger.w("License", "授权响应签名校验失败，拒绝落盘")
                return false
            }

            // The anchors are the local clocks at save time. server_time only feeds the signature
            // and never sets the anchors.
            val nowElapsed = SystemClock.elapsedRealtime()
            val nowWall = System.currentTimeMillis()
            saveSnapshot(context, LicenseSnapshot(
                status = status,
                remainingSeconds = remaining,
                anchorElapsed = nowElapsed,
                anchorWall = nowWall,
                expiresAtText = expiresAt,
                permanent = permanent,
                deviceCode = obj.get("device_code")?.takeIf { !it.isJsonNull }?.asString ?: "",
                trialDays = obj.get("trial_days")?.takeIf { !it.isJsonNull }?.asInt ?: 0,
                lastCheckWall = System.currentTimeMillis()
            ))
            true
        } catch (e: Exception) {
            AppLogger.w("License", "授权响应解析异常")
            false
        }
    }

    /**
     * The OR of the XORs always covers the full length, so the comparison time doesn't depend on
     * where the first differing character is. Only a length mismatch returns early.
     */
    private fun constantTimeEquals(a: String, b: String): Boolean {
        if (a.length != b.length) return false
        var diff = 0
        for (i in a.indices) diff = diff or (a[i].code xor b[i].code)
        return diff == 0
    }

    /**
     * Build string fields that come back null become empty strings, so the request map never holds
     * null values.
     */
    private fun buildDeviceInfo(context: Context, sysLang: String): Map<String, Any> {
        val (versionName, versionCode) = appVersionInfo(context)
        return mapOf(
            "brand" to (Build.BRAND ?: ""),
            "model" to (Build.MODEL ?: ""),
            "manufacturer" to (Build.MANUFACTURER ?: ""),
            "android_version" to (Build.VERSION.RELEASE ?: ""),
            "sdk_int" to Build.VERSION.SDK_INT,
            "app_version" to versionName,
            "app_version_code" to versionCode,
            "system_language" to sysLang
        )
    }

    /** 服务端错误码 → 本地化友好文案（无密钥信息）。 */
    private fun mapActivateError(context: Context, resp: String?): String {
        // Order of precedence: known error codes, then an error text containing the substring
        // checked below, then the numeric code, then the server's message, and finally a generic
        // server error.
        if (!resp.isNullOrBlank()) {
            try {
                val obj = JsonParser.parseString(resp).asJsonObject
                val errCode = obj.get("error")?.takeIf { !it.isJsonNull }?.asString?.trim()
                when (errCode) {
                    "invalid_device_id", "invalid_key_format", "invalid_json" ->
                        return context.getString(R.string.license_error_format)
                    "invalid_key" ->
                        return context.getString(R.string.license_error_not_found)
                    "key_not_yet_valid" ->
                        return context.getString(R.string.license_error_not_yet_valid)
                    "key_voided", "key_expired" ->
                        return context.getString(R.string.license_error_voided)
                    "key_bound_other_device" ->
                        return context.getString(R.string.license_error_bound_other)
                }
                if (errCode != null && errCode.contains("频繁")) {
                    return context.getString(R.string.license_error_frequent)
                }
                when (obj.get("code")?.takeIf { !it.isJsonNull }?.asInt) {
                    400 -> return context.getString(R.string.license_error_format)
                    404 -> return context.getString(R.string.license_error_not_found)
                    409 -> return context.getString(R.string.license_error_bound_other)
                    410 -> return context.getString(R.string.license_error_voided)
                    422 -> return context.getString(R.string.license_error_not_yet_valid)
                    429 -> return context.getString(R.string.license_error_frequent)
                    500 -> return context.getString(R.string.license_error_server)
                }
                // The server's own message is shown as is when no code matched.
                val message = obj.get("message")?.takeIf { !it.isJsonNull }?.asString
                if (!message.isNullOrBlank()) return message
                return context.getString(R.string.license_error_server)
            } catch (_: Exception) {
            }
        }
        // Reached when resp is blank or isn't a parsable JSON object, which is treated as a
        // network failure.
        return context.getString(R.string.license_error_network)
    }

    /** 设备码脱敏展示：取首段 + ****（如 "A1B2-****"）。 */
    private fun maskDeviceCode(code: String?): String {
        if (code.isNullOrBlank()) return "----"
        val parts = code.split("-")
        // Example: "A1B2-C3D4" gives "A1B2-****", and "ABCDEFG" gives "ABCD****". A code shorter
        // than four characters is kept whole before the mask.
        return if (parts.size >= 2) "${parts.first()}-****" else code.take(4) + "****"
    }

    private fun appVersionInfo(context: Context): Pair<String, Long> {
        return try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode is used from API 28 onward and the deprecated int code before that.
            // Any lookup failure gives an empty name and code 0.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
            else @Suppress("DEPRECATION") pi.versionCode.toLong()
            (pi.versionName ?: "") to code
        } catch (e: Exception) {
            "" to 0L
        }
    }
}
