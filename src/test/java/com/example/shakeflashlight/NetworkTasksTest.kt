/*
 * Runs the app's background network jobs against a local backend whose data lives under the stubs
 * directory. The jobs covered are announcements, update checks, the startup run with its carousel
 * sync, log upload and language packs. Each test starts a job, waits on its callback or on a
 * stored pref with TestSupport.waitUntil, and then checks prefs, notifications, files under
 * stubs/run and the app's resources. Tests that edit stub files or the default locale restore them
 * in finally blocks.
 */
package com.example.shakeflashlight

import android.app.NotificationManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Locale

/** The background network jobs against the backend stand-in (stubs/backend_server.py). */
@RunWith(RobolectricTestRunner::class)
class NetworkTasksTest {

    private val app get() = TestSupport.app
    private val prefs get() = PrefsHelper.getInstance(app)
    /**
     * Resolved against the working directory. The tests read and edit the same files the backend
     * serves.
     */
    private val stubs = File("stubs")

    @Before
    fun setUp() = TestSupport.resetSingletons()

    @Test
    fun newestAnnouncementIsNotifiedOnceAndNotAgainOnceSeen() {
        val delivered = mutableListOf<AnnouncementManager.Announcement>()
        // force bypasses the throttle. The first check delivers the announcement and posts one
        // notification under ANNOUNCEMENT_NOTIFICATION_ID.
        AnnouncementManager.check(app, force = true) { delivered.add(it) }
        TestSupport.waitUntil { delivered.size == 1 }
        assertEquals("新功能：录音 AI 摘要", delivered[0].title)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(1, nm.allNotifications.size)
        assertEquals(delivered[0].title, shadowOf(nm.getNotification(Constants.ANNOUNCEMENT_NOTIFICATION_ID)).contentTitle)

        // Clearing notifications here means any second notification would show up in the count.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        AnnouncementManager.check(app, force = true) { delivered.add(it) }
        TestSupport.waitUntil { delivered.size == 2 }
        assertEquals("the same announcement alerts once per process", 0, nm.allNotifications.size)

        // Once the dedupeKey is stored as seen, a forced check delivers nothing; the 1.5 s pause
        // gives it time to prove that.
        prefs.announcementSeen = delivered[0].dedupeKey
        AnnouncementManager.check(app, force = true) { delivered.add(it) }
        TestSupport.pause(1500)
        assertEquals(2, delivered.size)
        assertFalse("throttled for 30 minutes", run {
            var called = false
            // Without force, a check right after the forced ones calls back nothing within 300 ms.
            AnnouncementManager.check(app) { called = true }
            TestSupport.pause(300)
            called
        })
    }

    @Test
    fun updateIsFoundAgainstTheReleaseAndNotFoundWhenCurrent() {
        var result: UpdateChecker.CheckResult? = null
        UpdateChecker.check(app) { result = it }
        TestSupport.waitUntil { result != null }
        assertTrue(result!!.hasUpdate)
        assertEquals("1.1.0", result!!.versionName)
        // The reported APK size must equal the length of the file the backend serves.
        assertEquals(File(stubs, "run/shake_flashlight_v1.1.0.apk").length(), result!!.apkSize)

        val release = File(stubs, "data/release.json")
        val original = release.readText()
        try {
            // With version_code lowered to 1, the release is no longer reported as an update. The
            // finally block puts the original file back even if the assertion fails.
            release.writeText(original.replace("\"version_code\": 2", "\"version_code\": 1"))
            result = null
            UpdateChecker.check(app) { result = it }
            TestSupport.waitUntil { result != null }
            assertFalse(result!!.hasUpdate)
        } finally {
            release.writeText(original)
        }
    }

    @Test
    fun anUpdateCheckDuringAStartupRunLeavesThatRunGuarded() {
        // Sets StartupManager's static isRunning so a startup run appears to be in progress.
        // checkUpdateOnly still completes and reports the update.
        TestSupport.setStatic(StartupManager::class.java, "isRunning", true)
        var checked: StartupManager.UpdateCheckResult? = null
        var done = false
        StartupManager.checkUpdateOnly(app, object : StartupManager.Callback {
            override fun onUpdateChecked(result: StartupManager.UpdateCheckResult) { checked = result }
            override fun onAllComplete() { done = true }
        })
        TestSupport.waitUntil { done }
        assertTrue(checked!!.hasUpdate)

        var overlapping = false
        // A full startup run started while the flag is set does not reach onAllComplete within 1.5
        // s.
        StartupManager.executeStartupTasks(app, object : StartupManager.Callback {
            override fun onAllComplete() { overlapping = true }
        })
        TestSupport.pause(1500)
        assertFalse("a second startup run waits for the running one", overlapping)
    }

    @Test
    fun carouselSyncDownloadsThrottlesAndKeepsTheVersionOfAPartialSet() {
        // Runs a whole startup run and returns its image result. It fails with a
        // NullPointerException if onImagesSynced was never called.
        fun sync(force: Boolean): StartupManager.ImagesSyncResult {
            var synced: StartupManager.ImagesSyncResult? = null
            var done = false
            StartupManager.executeStartupTasks(app, object : StartupManager.Callback {
                override fun onImagesSynced(result: StartupManager.ImagesSyncResult) { synced = result }
                override fun onAllComplete() { done = true }
            }, forceImagesSync = force)
            TestSupport.waitUntil { done }
            return synced!!
        }

        // The first sync downloads two images and stores a link for each, along with a non-empty
        // version.
        assertEquals(2, sync(force = false).count)
        val files = prefs.carouselImages
        assertEquals(2, ImageManager.getInstance(app).getAllImages().size)
        assertEquals(setOf("https://shop.example/item?id=100001", "https://group.example/join"), prefs.carouselLinks.values.toSet())
        val version = prefs.carouselVersion
        assertNotEquals("", version)

        // An unforced sync right after still reports 2, but the stored file list is unchanged.
        assertEquals(2, sync(force = false).count)
        assertEquals("throttled: nothing downloaded again", files, prefs.carouselImages)

        val broken = File(stubs, "carousel/zz_empty.png")
        try {
            // A zero-byte image is added to the stub carousel. A forced sync downloads afresh, so
            // the file list changes, but it still counts only the two good images and keeps the
            // old version.
            broken.writeBytes(ByteArray(0))
            assertEquals(2, sync(force = true).count)
            assertNotEquals(files, prefs.carouselImages)
            assertEquals("a partial set keeps the old version", version, prefs.carouselVersion)
        } finally {
            broken.delete()
        }
    }

    @Test
    fun logUploadDropsSensitiveEntriesAndRestoresTheBatchOnFailure() {
        // Drains up to 100,000 pending entries so the uploaded batch holds only what this test
        // logs.
        AppLogger.takePending(100_000)
        AppLogger.i("Test", "普通日志 ${System.nanoTime()}")
        // The entry containing "token" must be left out of what reaches the server.
        AppLogger.i("Test", "user token=abc123")
        val results = mutableListOf<Pair<Boolean, Int>>()
        // The listener is invoked off the test thread, so every access to results is synchronized.
        val listener: (Boolean, Int) -> Unit = { ok, n -> synchronized(results) { results.add(ok to n) } }
        LogUploader.addListener(listener)
        try {
            LogUploader.upload(app, force = true)
            TestSupport.waitUntil { synchronized(results) { results.isNotEmpty() } }
            assertTrue(results[0].first)
            // The backend appends each upload as one JSON line, so the last line is this upload.
            val sent = File(stubs, "run/received/upload_log.jsonl").readLines().last()
            val logs = JSONObject(sent).getJSONArray("logs")
            val messages = (0 until logs.length()).map { logs.getJSONObject(it).getString("message") }
            assertTrue(messages.any { it.startsWith("普通日志") })
            assertFalse(messages.any { it.contains("token") })

            AppLogger.i("Test", "第二批")
            val pendingBefore = AppLogger.getPendingCount()
            LogUploader.upload(app, force = true)
            TestSupport.waitUntil { synchronized(results) { results.size == 2 } }
            assertFalse("the stand-in refuses a second upload within 10 s", results[1].first)
            // After the refused upload, the pending count is not below its earlier value, which
            // means the failed batch was put back.
            assertTrue(AppLogger.getPendingCount() >= pendingBefore)
        } finally {
            LogUploader.removeListener(listener)
        }
    }

    @Test
    fun languagePackForANonBuiltInLanguageIsDownloadedAndVerified() {
        val default = Locale.getDefault()
        try {
            // Japanese has no built-in resources, so a pack is downloaded. Its metadata names
            // "ja", and its bytes match the served APK. It is attached as a single resources
            // loader provider.
            Locale.setDefault(Locale.JAPAN)
            LanguagePackManager.checkAsync(app, force = true)
            TestSupport.waitUntil { prefs.getLangpackMetaJson() != null }
            val meta = JSONObject(prefs.getLangpackMetaJson()!!)
            assertEquals("ja", meta.getString("lang"))
            val apk = File(app.filesDir, "langpacks/langpack-ja.apk")
            assertEquals(File(stubs, "run/langpack-ja.apk").readBytes().toList(), apk.readBytes().toList())
            TestSupport.waitUntil { app.resources.loaders.singleOrNull()?.providers?.size == 1 }

            // Switching to Chinese, a built-in language, detaches the pack. Switching back to
            // Japanese attaches the cached file again.
            Locale.setDefault(Locale.CHINA)
            LanguagePackManager.onLocaleChanged(app)
            assertTrue("a built-in language drops the pack", app.resources.loaders.all { it.providers.isEmpty() })
            Locale.setDefault(Locale.JAPAN)
            LanguagePackManager.onLocaleChanged(app)
            assertEquals("switching back attaches the cached pack again", 1, app.resources.loaders.single().providers.size)
        } finally {
            // Restores the original locale and lets the manager react to it, so later tests see
            // the usual resources.
            Locale.setDefault(default)
            LanguagePackManager.onLocaleChanged(app)
        }
    }
}
