/*
 * Checks a remote endpoint for a newer build, downloads the APK through the system
 * DownloadManager, verifies it and opens the system installer. check() parses the JSON reply with
 * Gson and stores the expected MD5 and size, which the poll thread and verification read later.
 * downloadApk() resets the once-only flag and enqueues the file, and registerDownloadReceiver()
 * then listens for the completion broadcast and starts a fallback poll thread. Whichever path sees
 * completion first runs handleDownloadComplete, which verifies the file, then either installs it
 * or removes it, fires the caller's callback and stops polling. The poll thread reads downloadId
 * when it starts, so downloadApk must run before registerDownloadReceiver for polling to have
 * anything to watch.
 */
package com.example.shakeflashlight

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

object UpdateChecker {

    private val gson = Gson()

    // --- 检查版本接口返回的数据结构 ---
    data class UpdateResponse(
        @SerializedName("has_update") val hasUpdate: Boolean = false,
        @SerializedName("current_version_code") val currentVersionCode: Int = 0,
        @SerializedName("latest_version") val latestVersion: LatestVersion? = null
    )

    /**
     * Every parameter has a default, so Kotlin generates a no-argument constructor and keys
     * missing from the JSON keep these defaults; an empty apk_md5 or a zero apk_size later means
     * the server did not provide it.
     */
    data class LatestVersion(
        @SerializedName("version_code") val versionCode: Int = 0,
        @SerializedName("version_name") val versionName: String = "",
        @SerializedName("release_notes") val releaseNotes: String = "",
        @SerializedName("apk_url") val apkUrl: String = "",
        @SerializedName("apk_size") val apkSize: Long = 0L,
        @SerializedName("apk_md5") val apkMd5: String = "",
        @SerializedName("force_update") val forceUpdate: Int = 0,
        @SerializedName("created_at") val createdAt: String = ""
    )

    /**
     * Flattened result handed to callers; results with hasUpdate false carry only the defaults.
     */
    data class CheckResult(
        val hasUpdate: Boolean = false,
        val versionName: String = "",
        val releaseNotes: String = "",
        val apkUrl: String = "",
        val apkSize: Long = 0L,
        val forceUpdate: Boolean = false
    )

    // 下载完成处理结束后的回调
    @Volatile
    private var completeCallback: (() -> Unit)? = null

    // 当前下载任务 id（广播匹配与兜底轮询使用）
    @Volatile
    private var downloadId: Long = -1L

    // 主动轮询兜底线程句柄
    @Volatile
    private var pollThread: Thread? = null

    // 下载完成去重标记：广播与兜底轮询都可能触发完成处理，
    // 用 AtomicBoolean.compareAndSet 保证完成逻辑只执行一次。
    // 每次发起新下载时重置为 false。
    private val handled = AtomicBoolean(false)

    /**
     * 检查是否有新版本（异步）
     */
    fun check(context: Context, callback: (CheckResult) -> Unit) {
        // The running build's version code goes in the query string, and the server decides
        // whether anything newer exists.
        val vc = BuildConfig.VERSION_CODE
        ApiClient.get("api/check_update.php?version_code=$vc") { success, body ->
            if (success && body != null) {
                try {
                    val resp = gson.fromJson(body, UpdateResponse::class.java)
                    // Both conditions are needed: has_update true with no latest_version object is
                    // reported as no update.
                    if (resp.hasUpdate && resp.latestVersion != null) {
                        val v = resp.latestVersion
                        AppLogger.i("Update", "发现新版本: ${v.versionName} (code=${v.versionCode})")
                        // 更新校验上下文：下载完成后用于 MD5 校验。
                        // md5 为空串视作“服务端未提供”。
                        expectedApkMd5 = v.apkMd5.ifBlank { null }
                        // Read only by the poll thread's byte-complete check; both fields are
                        // assigned only in this branch, so a no-update reply leaves the previous
                        // values in place.
                        expectedApkSize = v.apkSize
                        // Only force_update equal to 1 becomes true; any other number means
                        // optional.
                        callback(
                            CheckResult(
                                hasUpdate = true,
                                versionName = v.versionName,
                                releaseNotes = v.releaseNotes,
                                apkUrl = v.apkUrl,
                                apkSize = v.apkSize,
                                forceUpdate = v.forceUpdate == 1
                            )
                        )
                    } else {
                        AppLogger.d("Update", "已是最新版本 (code=$vc)")
                        callback(CheckResult(hasUpdate = false))
                    }
                } catch (e: Exception) {
                    AppLogger.w("Update", "解析更新响应失败: ${e.message}")
                    // An empty body makes fromJson return null, and the resulting
                    // NullPointerException also lands here, so parse errors look the same to the
                    // caller as being up to date.
                    callback(CheckResult(hasUpdate = false))
                }
            } else {
                AppLogger.w("Update", "版本检查失败")
                // Covers both a failed request and a successful one with a null body.
                callback(CheckResult(hasUpdate = false))
            }
        }
    }

    // 本次更新的校验上下文（来自最近一次 check() 拿到的 latestVersion）。
    // 下载完成后用于 MD5 校验；为 null 时退化为非空校验。
    @Volatile
    private var expectedApkMd5: String? = null

    @Volatile
    private var expectedApkSize: Long = 0L

    // 无法获取下载文件 URI 时置为 true，校验失败后不删除下载记录
    @Volatile
    private var skipDeleteOnVerifyFail = false

    /**
     * 使用系统 DownloadManager 下载 APK
     * @return 下载任务的 ID
     */
    fun downloadApk(context: Context, url: String, versionName: String): Long {
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // For versionName "1.2" the file lands in the public Downloads folder as
        // shake_flashlight_v1.2.apk.
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(context.getString(R.string.update_dialog_title))
            .setDescription(context.getString(R.string.update_download_desc, versionName))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "shake_flashlight_v${versionName}.apk")
            .setMimeType("application/vnd.android.package-archive")
        return try {
            // Reset before enqueueing so the new download's completion passes the compareAndSet in
            // handleDownloadComplete; the poll thread watching an earlier id is interrupted next.
            handled.set(false)
            stopCompletionPolling()
            downloadId = dm.enqueue(request)
            AppLogger.i("Update", "开始下载 APK, downloadId=$downloadId")
            downloadId
        } catch (e: Exception) {
            // -1L tells the caller that nothing was enqueued.
            AppLogger.e("Update", "APK 下载启动失败: ${e.message}")
            -1L
        }
    }

    /**
     * 注册下载完成广播接收器
     * 同时启动主动状态轮询兜底。
     */
    fun registerDownloadReceiver(context: Context, onComplete: () -> Unit): BroadcastReceiver {
        // The callback is replaced even when a receiver already exists, so the most recent
        // caller's callback is the one invoked.
        completeCallback = onComplete

        // This early return also skips startCompletionPolling, so polling starts only when a new
        // receiver is registered.
        if (registeredReceiver != null) {
            return registeredReceiver!!
        }

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                // ACTION_DOWNLOAD_COMPLETE is broadcast for every DownloadManager download, so
                // only the id last stored by downloadApk is handled.
                if (id == downloadId) {
                    AppLogger.i("Update", "APK 下载完成, downloadId=$id")
                    handleDownloadComplete(ctx, id)
                }
            }
        }

        // Runtime receivers need an explicit exported flag on recent Android releases, and
        // registering on applicationContext means unregisterDownloadReceiver must unregister on
        // applicationContext too.
        ContextCompat.registerReceiver(
            context.applicationContext,
            receiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED
        )
        registeredReceiver = receiver
        // Records that an unregisterReceiver call is still owed.
        receiverRegistered = true

        // 兜底：用 applicationContext 启动轮询线程，避免依赖 Activity 生命周期存活
        startCompletionPolling(context.applicationContext)
        return receiver
    }

    // 已注册但未反注册的接收器
    @Volatile
    private var registeredReceiver: BroadcastReceiver? = null
    @Volatile
    private var receiverRegistered = false

    /**
     * 下载记录快照：从 DownloadManager 一次性读全所需字段（status/reason/bytes/total），
     * 供轮询兜底在一次查询内判断完成/失败/进度。
     */
    private class DownloadSnapshot(
        val status: Int,
        val reason: Int,
        val bytes: Long,
        val total: Long,
    )

    /**
     * 兜底轮询：定期查询 DownloadManager 状态。
     *
     * 系统标记完成，或数据已连续数次收全时，走与广播路径相同的完成处理，再停止轮询。
     */
    private const val POLL_INTERVAL_MS = 3_000L
    /**
     * 300,000 ms at one query per 3 s is about 100 polls.
     */
    private const val POLL_TIMEOUT_MS = 5 * 60_000L // 最多轮询 5 分钟

    private fun startCompletionPolling(appContext: Context) {
        // At most one poll thread runs; stopCompletionPolling clears the handle so a later call
        // can start a fresh one.
        if (pollThread?.isAlive == true) return
        pollThread = Thread(Runnable {
            // The id is captured once so this thread keeps watching the same download even if
            // downloadId changes.
            val polledId = downloadId
            // Real download ids are positive; -1 means nothing has been enqueued yet, so the
            // thread ends at once.
            if (polledId <= 0) {
                return@Runnable
            }
            val dm = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val deadline = System.currentTimeMillis() + POLL_TIMEOUT_MS
            var tick = 0

            // bytes 已收全却未被系统标记完成的“粘住”计数：达到阈值后按完成处理，交由 MD5 校验决定。
            val MD5_STABLE_TICKS = 3
            // Example: bytes equal total at ticks 0, 1 and 2, so stableTicks reaches 3 on the
            // third look, about 6 s after the first, with two 3 s sleeps between; any tick that is
            // not complete resets it to 0.
            var stableTicks = 0

            while (System.currentTimeMillis() < deadline) {
                // Set when the broadcast path finished first, so this thread exits without
                // querying again.
                if (handled.get()) return@Runnable
                val snap = querySnapshot(dm, polledId)
                // 每 5 次轮询记录一次状态（降低日志噪音）
                if (tick % 5 == 0) {
                    // -1 stands in for every field in the log line when no snapshot could be read.
                    val st = snap?.status ?: -1
                    val b = snap?.bytes ?: -1L
                    val t = snap?.total ?: -1L
                    AppLogger.d("Update", "轮询下载状态: status=$st bytes=$b/$t")
                }
                // querySnapshot also returns null when the query throws, so a failed query ends
                // polling the same way as a removed record.
                if (snap == null) {
                    // 下载记录已不存在
                    AppLogger.w("Update", "轮询：下载记录不存在 (id=$polledId)，停止保底监听")
                    return@Runnable
                }
                if (snap.status == DownloadManager.STATUS_SUCCESSFUL) {
                    // 系统已明确标记完成
                    AppLogger.i("Update", "轮询确认下载完成, downloadId=$polledId")
                    handleDownloadComplete(appContext, polledId)
                    return@Runnable
                }
                // A failed download ends polling without calling handleDownloadComplete, so
                // completeCallback is not invoked from this path.
                if (snap.status == DownloadManager.STATUS_FAILED) {
                    AppLogger.e("Update", "轮询发现下载失败: reason=${snap.reason}")
                    return@Runnable
                }
                // 兜底信号：bytes 已收全 且 total 与服务端声明一致（未声明时不比较）
                val bytesComplete = snap.total > 0 && snap.bytes == snap.total &&
                    (expectedApkSize <= 0 || snap.total == expectedApkSize)
                // Example: total 4,000,000 and bytes 4,000,000 with expectedApkSize 4,000,000
                // gives true; with expectedApkSize 0 only bytes equal to total is needed; an
                // unknown total of -1 always gives false.
                if (bytesComplete) {
                    stableTicks++
                    if (stableTicks >= MD5_STABLE_TICKS && dm.getUriForDownloadedFile(polledId) != null) {
                        // bytes 已连续收全 N 次仍未被标记完成、且已有文件 URI → 按完成处理，
                        // 让校验结果决定是否安装；尚无 URI 时继续轮询，不抢占完成广播。
                        AppLogger.i("Update", "数据已收全但系统未标记完成(status=${snap.status})，按完成处理, downloadId=$polledId")
                        handleDownloadComplete(appContext, polledId)
                        return@Runnable
                    }
                } else {
                    stableTicks = 0
                }
                try {
                    // An interrupt from stopCompletionPolling wakes the sleep here and ends the
                    // thread.
                    Thread.sleep(POLL_INTERVAL_MS)
                } catch (e: InterruptedException) {
                    return@Runnable
                }
                // Counts finished sleeps and drives the every-fifth-tick logging.
                tick++
            }
            // On timeout handled is still false, so a later broadcast can still run the completion
            // handling while the receiver stays registered.
            AppLogger.w("Update", "下载状态轮询超时（5 分钟），停止保底监听；可在系统下载列表手动安装")
        }, "UpdateChecker-Poll")
        pollThread?.start()
    }

    /**
     * 一次性读取 downloadId 的状态/原因/进度快照（同一 cursor 同一行）。
     * 未查到返回 null。合并为单次 query，避免分别读取时出现跨时刻不一致。
     */
    private fun querySnapshot(dm: DownloadManager, id: Long): DownloadSnapshot? {
        return try {
            // A null cursor makes the whole expression null; the early return inside use still
            // closes the cursor.
            dm.query(DownloadManager.Query().setFilterById(id))?.use { cursor ->
                if (!cursor.moveToFirst()) return null
                // getColumnIndexOrThrow throws if a column is missing, and the catch below turns
                // that into null.
                val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                val bytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                DownloadSnapshot(status, reason, bytes, total)
            }
        } catch (e: Exception) {
            AppLogger.w("Update", "查询下载记录失败: ${e.message}")
            null
        }
    }

    /**
     * 统一的下载完成处理：校验通过后才启动安装；不通过则丢弃 APK、不触发安装。
     *
     * 由 try/finally 保证 completeCallback 被调用并清空、兜底轮询被停止。
     */
    private fun handleDownloadComplete(ctx: Context, id: Long) {
        // The first caller, broadcast or poll thread, flips the flag and proceeds; any later
        // caller returns here until downloadApk resets it.
        if (!handled.compareAndSet(false, true)) return
        try {
            // verifyDownloadedApk sets skipDeleteOnVerifyFail, which the else branch reads, so
            // verification must run first.
            if (verifyDownloadedApk(ctx, id)) {
                installApk(ctx, id)
            } else {
                AppLogger.e("Update", "APK 校验失败，不触发安装")
                if (!skipDeleteOnVerifyFail) {
                    removeDownloadedFile(ctx, id)
                }
            }
        } finally {
            // handled 不在此复位：让兜底轮询看到它后自然退出。
            completeCallback?.invoke()
            // Cleared so the callback runs at most once per registration; registerDownloadReceiver
            // sets it again.
            completeCallback = null
            // 完成处理完毕后停止轮询，避免空转到超时
            stopCompletionPolling()
        }
    }

    /** 停止并清空兜底轮询线程 */
    private fun stopCompletionPolling() {
        // Interrupting wakes a sleeping poll thread; when this runs on the poll thread itself, it
        // only sets that thread's interrupt flag just before it returns.
        pollThread?.interrupt()
        pollThread = null
    }

    /**
     * 取消注册下载完成广播接收器
     */
    fun unregisterDownloadReceiver(context: Context) {
        // 即使没有已注册的接收器，也必须停止轮询
        stopCompletionPolling()
        // Cleared so a completion arriving after unregistering cannot call back into a caller that
        // has gone away.
        completeCallback = null

        val rec = registeredReceiver ?: return
        if (receiverRegistered) {
            try {
                // Must match the applicationContext used at registration; IllegalArgumentException
                // means the receiver was not registered there and is ignored.
                context.applicationContext.unregisterReceiver(rec)
            } catch (ignored: IllegalArgumentException) { }
            receiverRegistered = false
            AppLogger.d("Update", "下载完成广播接收器已反注册")
        }
        // 无论是否调用了 unregisterReceiver，都清空引用
        registeredReceiver = null
    }

    /**
     * 启动系统安装器：从 DownloadManager 取已下载文件 URI，
     * 以 ACTION_VIEW 打开并授予读权限。仅在校验通过后调用。
     */
    private fun installApk(context: Context, downloadId: Long) {
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val fileUri = dm.getUriForDownloadedFile(downloadId)
        if (fileUri != null) {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(fileUri, "application/vnd.android.package-archive")
                // NEW_TASK is required because the context may be the application context, and the
                // read grant lets the installer open DownloadManager's content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            try {
                // A failure is only logged; the caller's finally block still runs the callback and
                // stops polling.
                context.startActivity(intent)
            } catch (e: Exception) {
                AppLogger.e("Update", "启动安装失败: ${e.message}")
            }
        } else {
            // URI 为 null 时记录日志便于排查
            AppLogger.e("Update", "启动安装失败：getUriForDownloadedFile 返回 null (downloadId=$downloadId)")
        }
    }

    /**
     * 校验已下载的 APK（MD5 校验，兼容跳过）。
     *
     * 校验失败：返回 false，由调用方负责不触发安装并清理下载文件。
     *
     * - **尺寸**：文件大小为 0 时直接拒绝。
     * - **MD5**：若服务端 check_update 下发了 apk_md5，
     *   则计算下载文件的 MD5，仅当相等（忽略大小写）才放行；不等返回 false。
     * - **兼容跳过**：若服务端未下发 apk_md5，则跳过 MD5 校验，
     *   仅做非空判定。
     */
    private fun verifyDownloadedApk(context: Context, downloadId: Long): Boolean {
        // Reset on every run so a flag from an earlier verification does not carry over.
        skipDeleteOnVerifyFail = false
        return try {
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val fileUri = dm.getUriForDownloadedFile(downloadId) ?: run {
                skipDeleteOnVerifyFail = true
                AppLogger.w("Update", "校验失败：无法获取下载文件 URI")
                return false
            }
            val size = queryContentSize(context, fileUri)
            // Only an exact 0 rejects; -1 means the size is unknown and such a file continues to
            // the MD5 step.
            if (size == 0L) {
                AppLogger.w("Update", "校验失败：下载文件为空 (size=0)")
                return false
            }
            // 服务端提供 MD5：做内容校验，不一致拒绝安装
            val expected = expectedApkMd5
            // Without an MD5 the file is accepted here, including a file whose size came back as
            // unknown.
            if (expected.isNullOrBlank()) {
                // 未下发 MD5：跳过内容校验（兼容旧服务端）
                AppLogger.w("Update", "服务端未下发 apk_md5，仅做非空校验（兼容模式）")
                return true
            }
            // md5Of closes this stream through use.
            val stream = context.contentResolver.openInputStream(fileUri) ?: run {
                AppLogger.w("Update", "校验失败：无法打开下载文件流")
                return false
            }
            val actual = md5Of(stream)
            // md5Of produces lowercase hex, so comparing without case also accepts an uppercase
            // digest from the server.
            if (actual.equals(expected, ignoreCase = true)) {
                AppLogger.i("Update", "APK MD5 校验通过 ($actual)")
                true
            } else {
                AppLogger.e("Update", "APK MD5 不匹配: 期望=$expected, 实际=$actual")
                false
            }
        } catch (e: Exception) {
            AppLogger.e("Update", "APK 校验异常: ${e.message}")
            false
        }
    }

    /**
     * Returns -1 when there is no cursor, no SIZE column, no row or a null value, or the query
     * throws; only verifyDownloadedApk reads it, and it rejects just 0.
     */
    private fun queryContentSize(context: Context, uri: Uri): Long {
        return try {
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            cursor?.use {
                val idx = it.getColumnIndex(OpenableColumns.SIZE)
                if (idx >= 0 && it.moveToFirst() && !it.isNull(idx)) it.getLong(idx) else -1L
            } ?: -1L
        } catch (e: Exception) {
            AppLogger.w("Update", "查询下载文件大小失败: ${e.message}")
            -1L
        }
    }

    private fun md5Of(input: InputStream): String {
        val md5 = MessageDigest.getInstance("MD5")
        // use closes the stream even if read throws.
        input.use { ins ->
            val buf = ByteArray(64 * 1024)
            var n: Int
            // read returns the number of bytes filled or -1 at end of stream, so only the first n
            // bytes of the buffer are hashed.
            while (ins.read(buf).also { n = it } != -1) {
                md5.update(buf, 0, n)
            }
        }
        // The 16-byte digest becomes 32 characters; Java's formatter treats a Byte as unsigned for
        // %x, so -1 prints as "ff".
        return md5.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * 移除已下载的 APK 文件，避免损坏文件残留（校验失败时使用）。
     */
    private fun removeDownloadedFile(context: Context, downloadId: Long) {
        try {
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // remove deletes both the download record and its file, so a file that failed
            // verification does not stay in Downloads.
            dm.remove(downloadId)
        } catch (e: Exception) {
            AppLogger.w("Update", "删除损坏 APK 失败: ${e.message}")
        }
    }
}
