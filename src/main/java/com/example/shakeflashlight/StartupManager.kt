package com.example.shakeflashlight

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

/**
 * 启动任务管理器
 *
 * 统一管理启动时的所有任务（图片同步、版本检查），内置节流机制。
 * 所有任务均为异步执行，不阻塞启动流程。
 *
 * 节流机制：每个任务根据上次执行时间判断是否需要执行，
 * 30 分钟内不重复执行同一任务。
 */
object StartupManager {
    private const val TAG = "Startup"

    private const val PREF_KEY_LAST_IMAGES_SYNC = "last_images_sync_time"
    private const val PREF_KEY_LAST_UPDATE_CHECK = "last_update_check_time"
    /** 轮播图轻量刷新时间戳键名 */
    private const val PREF_KEY_LAST_CAROUSEL_REFRESH = "last_carousel_refresh_time"

    private const val THROTTLE_INTERVAL_MS = 30 * 60 * 1000L // 30分钟
    /** 轮播图轻量刷新间隔：15 分钟 */
    private const val REFRESH_INTERVAL_MS = 15 * 60 * 1000L

    /** 启动任务网络请求超时时间（秒） */
    private const val STARTUP_NETWORK_TIMEOUT_SECONDS = 5
    /** 启动任务重试次数（总共 2 次） */
    private const val MAX_RETRY_COUNT = 1
    /** 启动任务重试延迟（毫秒） */
    private const val RETRY_DELAY_MS = 2_000L

    /**
     * Every callback below is posted through this main-looper handler, so Callback methods run on
     * the main thread even though the network work runs on background threads.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** 防止重复执行的标志位 */
    @Volatile
    private var isRunning = false

    /**
     * 启动任务回调接口
     */
    interface Callback {
        /** 图片同步完成 */
        fun onImagesSynced(result: ImagesSyncResult) {}
        /** 版本检查完成 */
        fun onUpdateChecked(result: UpdateCheckResult) {}
        /** 所有任务完成 */
        fun onAllComplete() {}
    }

    /**
     * Result of one carousel sync, where count is the number of images the local cache holds after
     * the sync; a failed sync carries an error message and leaves count at 0.
     */
    data class ImagesSyncResult(
        val success: Boolean,
        val count: Int = 0,
        val error: String? = null
    )

    /**
     * With all defaults, this means no update is known, which is also what callers receive when
     * the check is throttled.
     */
    data class UpdateCheckResult(
        val hasUpdate: Boolean = false,
        val versionName: String = "",
        val releaseNotes: String = "",
        val apkUrl: String = "",
        val forceUpdate: Boolean = false,
        val error: String? = null
    )

    /**
     * 执行所有启动任务
     *
     * 图片同步与版本检查并行执行。
     *
     * @param context 上下文
     * @param callback 回调
     * @param forceUpdateCheck 是否强制版本检查（忽略节流）
     * @param forceImagesSync 是否强制图片同步（忽略节流）
     */
    fun executeStartupTasks(
        context: Context,
        callback: Callback? = null,
        forceUpdateCheck: Boolean = false,
        forceImagesSync: Boolean = false
    ) {
        /**
         * A run that is already in flight returns without invoking any callback, so the caller
         * never receives onAllComplete for this attempt.
         */
        if (isRunning) {
            AppLogger.d(TAG, "启动任务已在执行中，跳过本次调用")
            return
        }

        // 网络不可用时直接跳过启动任务
        if (!NetworkUtils.isNetworkAvailable(context)) {
            // With no network, only onAllComplete is delivered; neither per-task callback fires,
            // and isRunning is left untouched.
            AppLogger.w(TAG, "网络不可用，跳过启动任务")
            callback?.onAllComplete()
            return
        }

        /**
         * Set before any task starts; finishStartup clears it once pendingTasks reaches zero.
         */
        isRunning = true
        AppLogger.i(TAG, "=== 开始执行启动任务（图片同步与版本检查并行）===")

        val prefs = PrefsHelper.getInstance(context)
        val now = System.currentTimeMillis()
        /**
         * Counts the tasks still outstanding; each started task adds one, and completeOne
         * subtracts one when that task's result is delivered on the main thread.
         */
        var pendingTasks = 0
        /**
         * Passed to both tasks as their completion hook; whichever task finishes last triggers
         * finishStartup, so onAllComplete fires exactly once per run.
         */
        fun completeOne() {
            pendingTasks--
            if (pendingTasks <= 0) {
                finishStartup(callback)
            }
        }

        // 图片同步：在独立线程中执行，不阻塞主线程
        val shouldSyncImages = forceImagesSync || shouldRunTask(
            prefs.getLong(PREF_KEY_LAST_IMAGES_SYNC, 0), now
        )
        if (shouldSyncImages) {
            pendingTasks++
            AppLogger.i(TAG, "执行图片同步任务")
            syncImagesInternal(context, prefs, now, retryCount = 0, callback, ::completeOne)
        } else {
            AppLogger.d(TAG, "图片同步任务处于节流期，跳过")
            // On a throttled sync, the caller still gets onImagesSynced, reporting success with
            // the count of images already cached.
            val cnt = prefs.carouselImages.size
            handler.post { callback?.onImagesSynced(ImagesSyncResult(true, cnt)) }
        }

        // 版本检查：与图片同步并行进行
        val shouldCheckUpdate = forceUpdateCheck || shouldRunTask(
            prefs.getLong(PREF_KEY_LAST_UPDATE_CHECK, 0), now
        )
        if (shouldCheckUpdate) {
            pendingTasks++
            AppLogger.i(TAG, "执行版本检查任务")
            executeUpdateCheck(context, prefs, now, forceUpdateCheck, callback, ::completeOne)
        } else {
            AppLogger.d(TAG, "版本检查任务处于节流期，跳过")
            handler.post { callback?.onUpdateChecked(UpdateCheckResult()) }
        }

        /**
         * When both tasks are throttled, nothing will call completeOne, so the run is closed here
         * instead; otherwise isRunning would stay true.
         */
        if (pendingTasks == 0) {
            handler.post { finishStartup(callback) }
        }
    }

    // ==================== 图片同步 ====================

    /**
     * 在独立线程中执行图片同步，支持失败重试
     */
    private fun syncImagesInternal(
        context: Context,
        prefs: PrefsHelper,
        now: Long,
        retryCount: Int,
        callback: Callback?,
        onComplete: () -> Unit
    ) {
        // Each attempt, including a retry, runs on a fresh thread, and results return to the main
        // thread through handler.
        Thread {
            try {
                val result = performImagesSync(context, prefs, timeoutSeconds = STARTUP_NETWORK_TIMEOUT_SECONDS)
                if (result.success) {
                    // Timestamps are written only on success, so a failed sync is not throttled
                    // and runs again on the next startup.
                    prefs.putLong(PREF_KEY_LAST_IMAGES_SYNC, now)
                    // 同步成功后同步更新轮播图刷新时间戳，避免随后立即再次触发轻量刷新
                    prefs.putLong(PREF_KEY_LAST_CAROUSEL_REFRESH, now)
                    AppLogger.i(TAG, "图片同步完成，共 ${result.count} 张")
                    handler.post {
                        callback?.onImagesSynced(result)
                        onComplete()
                    }
                } else {
                    // A failed result and a thrown exception share one path, handleImagesFailure,
                    // which decides between a retry and a final failure report.
                    handleImagesFailure(context, prefs, now, retryCount, result.error ?: "未知异常", callback, onComplete)
                }
            } catch (e: Exception) {
                handleImagesFailure(context, prefs, now, retryCount, e.message ?: "未知异常", callback, onComplete)
            }
        }.start()
    }

    /**
     * 执行实际的图片 API 请求和下载
     * @param timeoutSeconds 网络请求超时时间（秒）
     */
    private fun performImagesSync(context: Context, prefs: PrefsHelper, timeoutSeconds: Int = 0): ImagesSyncResult {
        // A null body counts as a failure; a body that is not valid JSON throws here, and the
        // caller's catch turns that into a failure as well.
        val response = ApiClient.getSync("https://carousel.example/api/get_carousel_images.php", timeoutSeconds) ?: return ImagesSyncResult(false, error = "API 返回 null")
        val json = JSONObject(response)
        if (!json.optBoolean("success", false)) {
            return ImagesSyncResult(false, error = json.optString("error", "API 返回失败"))
        }

        // An empty version string disables both the fast path and the version save below.
        val remoteVersion = json.optString("version", "")
        val remoteImages = json.optJSONArray("images") ?: JSONArray()
        val remoteUrls = mutableListOf<String>()
        val remoteLinks = mutableListOf<String>()
        // Entries with an empty url are skipped, and the link is added only when the url is added,
        // so remoteLinks[i] always pairs with remoteUrls[i].
        for (i in 0 until remoteImages.length()) {
            val item = remoteImages.getJSONObject(i)
            val url = item.optString("url", "")
            if (url.isNotEmpty()) {
                remoteUrls.add(url)
                remoteLinks.add(item.optString("link_url", ""))
            }
        }

        // An empty remote list counts as success with 0 images, and the existing cache and stored
        // version are left in place.
        if (remoteUrls.isEmpty()) {
            AppLogger.i(TAG, "远程无图片，跳过下载")
            return ImagesSyncResult(true, 0)
        }

        // 版本号优先快速路径：版本一致且本地图片数量匹配，直接复用，不再下载图片
        val localImages = prefs.carouselImages
        // For example, if the remote version matches the stored version, 3 images are cached, and
        // 3 urls came back, nothing is downloaded and a count of 3 is returned.
        if (remoteVersion.isNotEmpty() && remoteVersion == prefs.carouselVersion
            && localImages.isNotEmpty() && localImages.size == remoteUrls.size) {
            AppLogger.i(TAG, "轮播图版本未变化($remoteVersion)，复用本地缓存 ${localImages.size} 张")
            return ImagesSyncResult(true, localImages.size)
        }

        // 回退：逐个下载
        val imageManager = ImageManager.getInstance(context)
        // localFiles keeps download order; links maps a saved file name to its link and holds only
        // the non-empty links.
        val localFiles = mutableListOf<String>()
        val links = mutableMapOf<String, String>()

        // Each download is tried on its own, so one failure or exception only drops that image and
        // the loop carries on.
        for (i in remoteUrls.indices) {
            try {
                val fileName = imageManager.downloadAndSaveImage(remoteUrls[i], context)
                if (fileName != null) {
                    localFiles.add(fileName)
                    if (remoteLinks[i].isNotEmpty()) links[fileName] = remoteLinks[i]
                }
            } catch (e: Exception) {
                AppLogger.w(TAG, "下载图片失败: ${e.message}")
            }
        }

        // If every download failed, the old images, links and version stay untouched, yet the
        // result still reports success with a count of 0.
        if (localFiles.isNotEmpty()) {
            val oldFiles = prefs.carouselImages
            // Old files missing from the new list are deleted from storage before the preference
            // list is replaced.
            oldFiles.filter { it !in localFiles }.forEach { imageManager.deleteImage(it) }
            prefs.carouselImages = localFiles
            prefs.carouselLinks = links
            // The version is saved only after a complete download; with 4 of 5 images saved it
            // stays old, so the next sync downloads again instead of taking the fast path.
            if (remoteVersion.isNotEmpty() && localFiles.size == remoteUrls.size) {
                prefs.carouselVersion = remoteVersion
            }
        }

        return ImagesSyncResult(true, localFiles.size)
    }

    /**
     * 处理图片同步失败，决定是否重试
     */
    private fun handleImagesFailure(
        context: Context, prefs: PrefsHelper, now: Long,
        retryCount: Int, error: String, callback: Callback?, onComplete: () -> Unit
    ) {
        AppLogger.w(TAG, "图片同步失败: $error (重试 $retryCount/$MAX_RETRY_COUNT)")
        // With MAX_RETRY_COUNT at 1, attempt 0 fails, attempt 1 runs after 2 seconds, and if that
        // also fails the error is reported, giving two attempts in total.
        if (retryCount < MAX_RETRY_COUNT) {
            handler.postDelayed({
                syncImagesInternal(context, prefs, now, retryCount + 1, callback, onComplete)
            }, RETRY_DELAY_MS)
        } else {
            handler.post {
                callback?.onImagesSynced(ImagesSyncResult(false, error = error))
                onComplete()
            }
        }
    }

    // ==================== 版本检查 ====================

    /**
     * 执行版本检查任务（异步）
     */
    private fun executeUpdateCheck(
        context: Context,
        prefs: PrefsHelper,
        now: Long,
        force: Boolean,
        callback: Callback?,
        onComplete: () -> Unit
    ) {
        // This repeats the caller's throttle check, which lets checkUpdateOnly reuse this method
        // with force set to true.
        val shouldCheck = force || shouldRunTask(
            prefs.getLong(PREF_KEY_LAST_UPDATE_CHECK, 0), now
        )

        if (!shouldCheck) {
            AppLogger.d(TAG, "版本检查任务处于节流期，跳过")
            handler.post {
                callback?.onUpdateChecked(UpdateCheckResult())
                onComplete()
            }
            return
        }

        AppLogger.i(TAG, "执行版本检查任务")
        // The timestamp is written for either result, so a check that finds no update still starts
        // a 30-minute throttle.
        UpdateChecker.check(context) { result ->
            prefs.putLong(PREF_KEY_LAST_UPDATE_CHECK, now)
            if (result.hasUpdate) {
                AppLogger.i(TAG, "发现新版本: v${result.versionName}")
                val updateResult = UpdateCheckResult(
                    hasUpdate = true,
                    versionName = result.versionName,
                    releaseNotes = result.releaseNotes,
                    apkUrl = result.apkUrl,
                    forceUpdate = result.forceUpdate
                )
                handler.post {
                    callback?.onUpdateChecked(updateResult)
                    onComplete()
                }
            } else {
                AppLogger.d(TAG, "已是最新版本")
                handler.post {
                    callback?.onUpdateChecked(UpdateCheckResult(hasUpdate = false))
                    onComplete()
                }
            }
        }
    }

    // ==================== 完成处理 ====================

    /**
     * 完成启动任务
     */
    private fun finishStartup(callback: Callback?) {
        // Cleared before the callback runs, so a Callback that starts a new run from onAllComplete
        // is not rejected.
        isRunning = false
        AppLogger.i(TAG, "=== 启动任务执行完毕 ===")
        callback?.onAllComplete()
    }

    // ==================== 节流辅助 ====================

    private fun shouldRunTask(lastTime: Long, now: Long, intervalMs: Long = THROTTLE_INTERVAL_MS): Boolean {
        // A stored value of 0 means the task never ran, so it runs; otherwise, with a 30-minute
        // interval, 20 minutes elapsed returns false and 30 minutes returns true.
        if (lastTime == 0L) return true
        return (now - lastTime) >= intervalMs
    }

    // ==================== 独立调用接口 ====================

    /**
     * 轮播图轻量刷新
     *
     * 按版本号判断远程轮播图是否有更新，仅在有更新时下载替换；
     * 版本一致则跳过图片下载，只做一次轻量版本查询。
     * 受 [REFRESH_INTERVAL_MS]（15 分钟）节流保护，避免频繁请求。
     *
     * 此方法为独立入口，只执行图片同步部分，不触发版本检查。
     */
    fun refreshCarousel(context: Context, callback: Callback? = null) {
        // This shares the isRunning flag with the startup run, so a refresh and a startup run
        // never overlap, and a skipped refresh invokes no callback.
        if (isRunning) {
            AppLogger.d(TAG, "已有任务执行中，跳过轮播图刷新")
            return
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            AppLogger.d(TAG, "网络不可用，跳过轮播图刷新")
            return
        }
        val prefs = PrefsHelper.getInstance(context)
        val now = System.currentTimeMillis()
        // This uses the 15-minute interval and its own timestamp key rather than the 30-minute
        // startup throttle.
        if (!shouldRunTask(prefs.getLong(PREF_KEY_LAST_CAROUSEL_REFRESH, 0), now, REFRESH_INTERVAL_MS)
        ) {
            AppLogger.d(TAG, "轮播图刷新处于节流期，跳过")
            return
        }
        // 立即更新时间戳，无论最终结果如何都标记本轮已执行
        prefs.putLong(PREF_KEY_LAST_CAROUSEL_REFRESH, now)
        // Unlike the startup flow, onAllComplete is never called here; the flag is cleared in the
        // thread's finally block.
        isRunning = true
        AppLogger.i(TAG, "=== 开始轮播图轻量刷新 ===")

        Thread {
            try {
                // No timeout argument is given, so the default value is passed instead of the
                // startup's 5 seconds, and a failure is not retried.
                val result = performImagesSync(context, prefs)
                if (result.success) {
                    // 无论版本是否更新，都同步更新图片同步时间戳，
                    // 避免轻量刷新刚完成后又立即被正常图片同步流程重复执行
                    prefs.putLong(PREF_KEY_LAST_IMAGES_SYNC, now)
                    AppLogger.i(TAG, "轮播图刷新完成，共 ${result.count} 张")
                } else {
                    AppLogger.w(TAG, "轮播图刷新失败: ${result.error}")
                }
                // Only a successful refresh updates PREF_KEY_LAST_IMAGES_SYNC, while the refresh
                // timestamp was already written before the thread started.
                handler.post { callback?.onImagesSynced(result) }
            } catch (e: Exception) {
                AppLogger.w(TAG, "轮播图刷新异常: ${e.message}")
                handler.post { callback?.onImagesSynced(ImagesSyncResult(false, error = e.message)) }
            } finally {
                // This runs on the worker thread before the posted callback runs, so the flag is
                // already false when onImagesSynced arrives.
                isRunning = false
            }
        }.start()
    }

    /**
     * 仅执行图片同步任务（不检查版本）
     */
    fun syncImagesOnly(context: Context, callback: Callback? = null) {
        // Forces the image sync but keeps the normal throttle for the version check, so the update
        // check can still run unless it was checked within the last 30 minutes.
        executeStartupTasks(context, callback, forceUpdateCheck = false, forceImagesSync = true)
    }

    /**
     * 仅执行版本检查任务（不同步图片）
     */
    fun checkUpdateOnly(context: Context, callback: Callback? = null) {
        val prefs = PrefsHelper.getInstance(context)
        // This bypasses isRunning and the network check; the completion lambda is invoked on the
        // main thread after onUpdateChecked and forwards to onAllComplete.
        executeUpdateCheck(context, prefs, System.currentTimeMillis(), true, callback) { callback?.onAllComplete() }
    }
}
