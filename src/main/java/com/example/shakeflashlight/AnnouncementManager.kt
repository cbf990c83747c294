/*
 * Fetches one server-pushed announcement, shows it as a system notification at most once per
 * content version, and hands it to a caller callback on the main thread. check throttles by a
 * saved last-check time and skips when offline, then requests the API. The response is parsed into
 * an Announcement and cached as lastItem. It is then compared first with the saved read key and
 * then with an in-memory alerted key. notify builds a tap intent into MainActivity that carries
 * the announcement id.
 */
package com.example.shakeflashlight

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.gson.JsonParser

/**
 * 公告：拉取云端下发的公告（标题/内容/可选图片+链接）。
 * 新公告 → 一条普通优先级通知，并在主线程回调 onNew。
 * 已读状态由 PrefsHelper 保存，同一条公告（同 id+updated_at）已读后不再提醒。
 */
object AnnouncementManager {

    @Volatile
    private var lastAlertedKey: String? = null   // 上次通知过的公告 key（防重复刷屏，仅内存）

    @Volatile
    private var lastItem: Announcement? = null   // 最近一次拉到的公告

    /**
     * Posting through this main-looper handler means onNew runs on the UI thread, whatever thread
     * the ApiClient callback uses.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 最近一次拉到的公告（无则 null）。 */
    fun lastDelivered(): Announcement? = lastItem

    data class Announcement(
        val id: Long,
        val title: String,
        val content: String,
        val imageUrl: String,
        val linkUrl: String,
        val updatedAt: String
    ) {
        /**
         * Joins id and update stamp, so id 7 with updated_at "v2" gives "7:v2". Editing the same
         * announcement changes the key, so it counts as new again.
         */
        val dedupeKey: String get() = "$id:$updatedAt"
    }

    /**
     * 拉取公告。[force] true 跳过节流；默认有 30 分钟节流。
     * 有新公告时发系统通知，并在主线程回调 [onNew]。
     */
    fun check(context: Context, force: Boolean = false, onNew: (Announcement) -> Unit = {}) {
        val appCtx = context.applicationContext
        val prefs = PrefsHelper.getInstance(appCtx)
        val now = System.currentTimeMillis()
        if (!force) {
            val since = now - prefs.getLong(Constants.KEY_ANNOUNCEMENT_LAST_CHECK, 0L)
            // Only a non-negative gap shorter than the interval skips the fetch; if the clock
            // moved back and since is negative, the fetch goes ahead.
            if (since in 0 until Constants.ANNOUNCEMENT_CHECK_INTERVAL_MS) return
        }
        if (!NetworkUtils.isNetworkAvailable(appCtx)) return
        // The time is saved before the request, so a failed or empty fetch still counts for
        // throttling, while being offline does not.
        prefs.putLong(Constants.KEY_ANNOUNCEMENT_LAST_CHECK, now)

        ApiClient.get(Constants.ANNOUNCEMENT_API_PATH) { success, body ->
            if (!success || body.isNullOrBlank()) {
                AppLogger.i("Announcement", "公告拉取失败")
                return@get
            }
            val item = parse(body)
            if (item == null) {
                AppLogger.i("Announcement", "无公告下发")
                return@get
            }
            // The item is cached even when already read, so lastDelivered reflects what the server
            // sent, not only unread items.
            lastItem = item
            // A read announcement returns here without calling onNew.
            if (item.dedupeKey == prefs.announcementSeen) {
                AppLogger.i("Announcement", "公告已读 id=${item.id}")
                return@get
            }
            if (lastAlertedKey != item.dedupeKey) {   // 进程内同一公告只通知一次
                // This key lives only in memory, so after a process restart an unread announcement
                // notifies again.
                lastAlertedKey = item.dedupeKey
                notify(appCtx, item)
                AppLogger.i("Announcement", "收到新公告 id=${item.id}")
            }
            mainHandler.post { onNew(item) }   // 无论是否已通知都回调 onNew
        }
    }

    private fun parse(body: String): Announcement? {
        return try {
            // A root that is not an object throws and lands in the catch; a missing or non-object
            // announcement field returns null and is logged as no announcement.
            val obj = JsonParser.parseString(body).asJsonObject
                .get("announcement")?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
            val title = obj.get("title")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
            // An announcement without a title is treated as absent; a missing or null id later
            // falls back to 0.
            if (title.isBlank()) return null
            Announcement(
                id = obj.get("id")?.takeUnless { it.isJsonNull }?.asLong ?: 0L,
                title = title,
                content = obj.get("content")?.takeUnless { it.isJsonNull }?.asString.orEmpty(),
                imageUrl = obj.get("image_url")?.takeUnless { it.isJsonNull }?.asString.orEmpty(),
                linkUrl = obj.get("link_url")?.takeUnless { it.isJsonNull }?.asString.orEmpty(),
                updatedAt = obj.get("updated_at")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
            )
        } catch (e: Exception) {
            AppLogger.w("Announcement", "公告解析失败: ${e.message}")
            null
        }
    }

    private fun notify(context: Context, item: Announcement) {
        try {
            val nm = NotificationManagerCompat.from(context)
            // When notifications are turned off this returns silently, and check still posts
            // onNew.
            if (!nm.areNotificationsEnabled()) return
            val openApp = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra(Constants.EXTRA_ANNOUNCEMENT_ID, item.id)
            }
            // The fixed request code with FLAG_UPDATE_CURRENT means the single tap intent is
            // rewritten with the newest announcement id.
            val pi = PendingIntent.getActivity(
                context, 1009, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val notification = NotificationCompat.Builder(context, Constants.ANNOUNCEMENT_CHANNEL_ID_V2)
                .setSmallIcon(R.drawable.ic_flashlight)
                .setContentTitle(item.title)
                .setContentText(item.content)
                .setStyle(NotificationCompat.BigTextStyle().bigText(item.content))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pi)
                .build()
            // A constant notification id makes each new announcement replace the previous one on
            // screen.
            nm.notify(Constants.ANNOUNCEMENT_NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            AppLogger.w("Announcement", "发送公告通知失败: ${e.message}")
        }
    }
}
