package com.example.shakeflashlight

import android.content.Context
import android.os.Build
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 日志上传器
 * 负责将本地缓存的日志上传到云端，含敏感信息过滤
 */
object LogUploader {

    // 敏感关键词过滤列表
    private val SENSITIVE_KEYWORDS = listOf(
        "password", "passwd", "token", "secret", "auth", "credential",
        "private", "apikey", "api_key", "session", "cookie", "bearer",
        "jwt", "oauth", "密码", "口令", "手机号", "身份证", "银行卡",
        "私钥", "密钥", "地址", "姓名", "邮箱", "电话", "openid", "unionid"
    )

    private const val MAX_BATCH_SIZE = 200
    private const val MAX_RETRY_COUNT = 3

    private val uploadExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "LogUploader").apply { isDaemon = true }
    }

    private val uploading = AtomicBoolean(false)
    @Volatile private var lastUploadTime: Long = 0L
    @Volatile private var retryCount: Int = 0

    // 上传结果监听：(是否成功, 条数)
    private val listeners = CopyOnWriteArrayList<(Boolean, Int) -> Unit>()

    fun addListener(listener: (Boolean, Int) -> Unit) { listeners.addIfAbsent(listener) }
    fun removeListener(listener: (Boolean, Int) -> Unit) { listeners.remove(listener) }

    /**
     * 触发上传（检查网络 + 频率控制）
     */
    fun upload(context: Context, force: Boolean = false) {
        // Cheap early exit so no task is queued while one runs. Two callers can both pass this
        // line, so the executor task re-checks with getAndSet.
        if (uploading.get()) {
            AppLogger.d("Uploader", "已有上传任务进行中，跳过")
            return
        }

        if (!force) {
            val now = System.currentTimeMillis()
            val elapsed = now - lastUploadTime
            // Non-forced calls within 30 s of the last attempt are dropped. lastUploadTime is set
            // on failure too, so this also spaces out calls after a failed upload.
            if (elapsed < 30_000L) {
                AppLogger.d("Uploader", "距离上次上传仅 ${elapsed / 1000}s，跳过")
                return
            }
        }

        if (!NetworkUtils.isNetworkAvailable(context)) {
            AppLogger.d("Uploader", "无网络连接，跳过上传")
            return
        }

        // A single daemon thread runs uploads and the delayed retries below one at a time, and it
        // never keeps the process alive.
        uploadExecutor.execute {
            if (!uploading.getAndSet(true)) {
                try {
                    prepareAndUpload(context)
                } finally {
                    uploading.set(false)
                }
            }
        }
    }

    private fun prepareAndUpload(context: Context) {
        val deviceId = NetworkUtils.getDeviceId(context)

        // Entries leave the pending queue here. Only the failure path puts them back.
        val batch = AppLogger.takePending(MAX_BATCH_SIZE)
        if (batch.isEmpty()) {
            AppLogger.d("Uploader", "没有日志需要上传")
            return
        }

        // 敏感过滤
        val (safeBatch, filteredCount) = filterSensitive(batch)
        // Filtered entries are not restored on this path, so after a successful upload they are
        // gone.
        if (safeBatch.isEmpty()) {
            AppLogger.i("Uploader", "全部 ${batch.size} 条日志均为敏感信息，跳过上传")
            return
        }
        if (filteredCount > 0) {
            AppLogger.i("Uploader", "已过滤 $filteredCount 条敏感日志，剩余 ${safeBatch.size} 条待上传")
        }

        val deviceInfo = mapOf(
            "brand" to Build.BRAND,
            "model" to Build.MODEL,
            "manufacturer" to Build.MANUFACTURER,
            "android_version" to Build.VERSION.RELEASE,
            "sdk_int" to Build.VERSION.SDK_INT,
            "system_language" to Locale.getDefault().toLanguageTag()
        )

        val logEntries = safeBatch.map { entry ->
            mapOf(
                "level" to entry.level.name, "tag" to entry.tag,
                "message" to entry.message, "timestamp" to entry.timestamp
            )
        }

        val payload = mapOf(
            "device_id" to deviceId,
            "client_batch_id" to UUID.randomUUID().toString(),
            "device_info" to deviceInfo,
            "app_version" to BuildConfig.VERSION_NAME,
            "app_version_code" to BuildConfig.VERSION_CODE,
            "logs" to logEntries
        )

        AppLogger.i("Uploader", "开始上传 ${logEntries.size} 条日志")

        ApiClient.post("api/upload_log.php", payload) { success, _ ->
            handleUploadResult(context, success, batch, logEntries.size)
        }
    }

    /**
     * 过滤含敏感关键词的日志条目
     * @return Pair(过滤后列表, 被过滤数量)
     */
    private fun filterSensitive(batch: List<AppLogger.LogEntry>): Pair<List<AppLogger.LogEntry>, Int> {
        var filtered = 0
        // The match is a case-insensitive substring test, so a tag "Author" is dropped because it
        // contains "auth". One hit in either the tag or the message drops the whole entry.
        val safe = batch.filter { entry ->
            val hasSensitive = SENSITIVE_KEYWORDS.any { keyword ->
                entry.tag.contains(keyword, ignoreCase = true) ||
                entry.message.contains(keyword, ignoreCase = true)
            }
            if (hasSensitive) {
                filtered++
                false // 过滤掉
            } else {
                true  // 保留
            }
        }
        return safe to filtered
    }

    internal fun handleUploadResult(context: Context, success: Boolean, batch: List<AppLogger.LogEntry>, count: Int) {
        if (success) {
            retryCount = 0
            lastUploadTime = System.currentTimeMillis()
            AppLogger.i("Uploader", "日志上传成功: $count 条")
            notifyListeners(true, count)
            if (AppLogger.getPendingCount() >= MAX_BATCH_SIZE) {
                uploadExecutor.execute {
                    // Sleeping blocks the single upload thread, so any upload queued meanwhile
                    // waits these 2 s.
                    try { Thread.sleep(2000); prepareAndUpload(context) }
                    catch (_: InterruptedException) { Thread.currentThread().interrupt() }
                }
            }
        } else {
            retryCount++
            lastUploadTime = System.currentTimeMillis()
            // The whole batch taken goes back to pending, filtered entries included. They are
            // filtered again on the next attempt.
            AppLogger.restorePending(batch)
            AppLogger.w("Uploader", "日志上传失败，重试次数: $retryCount/$MAX_RETRY_COUNT")
            if (retryCount < MAX_RETRY_COUNT) {
                // The back-off grows per attempt: 60 s after the first failure and 5 min after the
                // second. The count resets only on success.
                val delayMs = when (retryCount) {
                    1 -> 60_000L
                    2 -> 300_000L
                    else -> 600_000L
                }
                // Scheduled, not slept, so uploads asked for meanwhile still run on the thread.
                uploadExecutor.schedule({ prepareAndUpload(context) }, delayMs, TimeUnit.MILLISECONDS)
            }
            notifyListeners(false, count)
        }
    }

    private fun notifyListeners(success: Boolean, count: Int) {
        // Exceptions are swallowed so one failing listener cannot stop the others or the upload
        // thread.
        listeners.forEach { try { it(success, count) } catch (_: Exception) {} }
    }
}
