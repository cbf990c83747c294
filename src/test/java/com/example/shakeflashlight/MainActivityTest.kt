/*
 * Drives MainActivity under Robolectric with a licence in force and a flash-capable camera. It
 * clicks views the way a user would and checks the prefs, toasts, dialogs and started intents that
 * follow. Each test builds the activity through launch, usually after grantEverything, because the
 * screen behaves differently when camera, microphone, battery-optimisation or install permission
 * is missing. Two helpers do work that Robolectric skips on its own: settle advances the clock so
 * drawer slides finish, and firstRow lays a list out so its first row has a view holder.
 * Singletons are reset before each test and the recording web server is stopped after it.
 */
package com.example.shakeflashlight

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The main screen behind the licence gate, driven as a user would. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * These are getters, so every access goes back to TestSupport and PrefsHelper.getInstance
     * instead of keeping an instance taken before setUp resets the singletons.
     */
    private val app get() = TestSupport.app
    private val prefs get() = PrefsHelper.getInstance(app)
    /**
     * Set by launch. The view and text helpers read from it, so each test must call launch before
     * looking up any view.
     */
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // Each test starts from reset singletons with a valid licence and a camera that has a
        // flash. A test that needs the licence gone changes it itself, as the service-switch test
        // does with REVOKED.
        TestSupport.resetSingletons()
        TestSupport.license()
        TestSupport.installFlashCamera()
    }

    @After
    fun tearDown() = RecordingWebServer.stop()

    private fun launch(intent: Intent? = null): MainActivity {
        // When an intent is given, the activity receives it as its launch intent, which the
        // announcement test relies on. setup() then takes the activity through create, start and
        // resume.
        val controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)
        activity = controller.setup().get()
        return activity
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun string(id: Int, vararg args: Any) = app.getString(id, *args)

    /** Runs the drawer's slide to its end: Robolectric draws no frames to drive it. */
    private fun settle(drawer: DrawerLayout) = repeat(3) {
        // Three rounds of 500 ms give 1.5 s of clock time, and computeScroll moves the drawer's
        // scroller to where that time puts it.
        TestSupport.advance(500)
        drawer.computeScroll()
    }

    /** The first row of a list, once the list holds one and is laid out. */
    private fun firstRow(list: RecyclerView): View {
        TestSupport.waitUntil { list.adapter!!.itemCount >= 1 }
        // measure(0, 0) passes an unspecified spec, and the 1000×2000 layout gives the list room
        // to bind its first row. Without that layout, findViewHolderForAdapterPosition(0) would
        // find no holder.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return list.findViewHolderForAdapterPosition(0)!!.itemView
    }

    /** With every permission granted, the main screen with one tab of its settings overlay open. */
    private fun openSettingsTab(tab: Int) {
        grantEverything()
        launch()
        view<View>(R.id.buttonSettings).performClick()
        view<View>(tab).performClick()
    }

    private fun grantEverything() {
        // Grants camera and microphone, exempts the app from battery optimisation and allows
        // package installs. These four are what the tests treat as everything granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    @Test
    fun flashlightSwitchAndStatusFollowTheTorch() {
        grantEverything()
        launch()
        view<View>(R.id.switchFlashlight).performClick()
        assertTrue(TestSupport.torchOn())
        assertEquals(string(R.string.flashlight_on_status), text(R.id.textFlashlightStatus))

        // Simulates the torch being switched off from outside the app. The status change is
        // expected only after the clock moves 10 ms, so it arrives through the main looper.
        activity.flashlightController.onExternalTorchStateChanged(false)
        TestSupport.advance(10)
        assertEquals(string(R.string.flashlight_off_status), text(R.id.textFlashlightStatus))

        // The bar is zero-based: progress 49 is saved as brightness 50 and shown as "50%". With
        // the camera installed in setUp, the support line reports brightness as not supported.
        view<SeekBar>(R.id.seekBarBrightness).progress = 49
        assertEquals(50, prefs.brightness)
        assertEquals("50%", text(R.id.textBrightnessValue))
        assertEquals(string(R.string.brightness_not_supported), text(R.id.textBrightnessSupport))
    }

    @Test
    fun flashlightAsksForTheCameraFirst() {
        // Without grantEverything the camera permission is missing, so the switch requests CAMERA
        // alone and leaves the torch off.
        launch()
        view<View>(R.id.switchFlashlight).performClick()
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertFalse(TestSupport.torchOn())
    }

    @Test
    fun serviceSwitchStartsTheServiceAndSensitivityIsSaved() {
        grantEverything()
        launch()
        view<View>(R.id.switchService).performClick()
        assertTrue(prefs.isServiceEnabled)
        // nextStartedService takes the oldest queued service start, and that start must target
        // FlashlightService.
        assertEquals(FlashlightService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(string(R.string.service_running), text(R.id.textServiceStatus))

        view<View>(R.id.switchService).performClick()
        assertFalse(prefs.isServiceEnabled)
        assertEquals(string(R.string.service_stopped), text(R.id.textServiceStatus))

        // As with brightness, the saved value is one above the bar position: progress 7 becomes
        // sensitivity 8.
        view<SeekBar>(R.id.seekBarSensitivity).progress = 7
        assertEquals(8, prefs.sensitivity)
        assertEquals("8", text(R.id.textSensitivityValue))

        view<View>(R.id.switchAutoStart).performClick()
        assertTrue(prefs.isAutoStartEnabled)
        assertTrue("the auto-start guide shows once", prefs.isAutoStartGuideShown)

        // With the licence revoked, the switch (off since the click above) refuses to turn on. The
        // pref stays false and the expired-licence toast appears.
        TestSupport.license("REVOKED")
        view<View>(R.id.switchService).performClick()
        assertFalse(prefs.isServiceEnabled)
        assertEquals(string(R.string.main_license_expired), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun blockedNotificationsShowTheBannerWithItsSettingsButton() {
        grantEverything()
        // With notifications blocked for the app, the banner shows, and its button opens the app's
        // notification settings screen.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        launch()
        assertEquals(View.VISIBLE, view<View>(R.id.bannerNotificationBlocked).visibility)
        view<View>(R.id.buttonNotificationSettings).performClick()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun healthCheckOffersTheNextFixAndTheBatteryGuideShowsOnce() {
        // Launched without any grants, the activity raises the health dialog on its own. Its
        // positive button requests the first missing permission, CAMERA.
        launch()
        val health = TestSupport.dialogTitled(string(R.string.health_title))
        TestSupport.clickButton(health, DialogInterface.BUTTON_POSITIVE)
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        // A second activity, built with everything granted, shows the battery guide and records in
        // prefs that it was shown.
        grantEverything()
        launch()
        TestSupport.dialogTitled(string(R.string.battery_guide_title))
        assertTrue(prefs.isBatteryGuideShown)
    }

    @Test
    fun pagesDrawersOverlayAndBack() {
        grantEverything()
        launch()
        // The main pager holds two pages; page 1 is the recordings list used by later tests.
        assertEquals(2, view<ViewPager2>(R.id.viewPagerMain).adapter!!.itemCount)
        val drawer = view<DrawerLayout>(R.id.drawerLayout)
        // Opening the end drawer loads the first AI tab's URL into the WebView. Switching tabs
        // loads the other URL, so the page history then holds two entries.
        view<View>(R.id.buttonRightMenu).performClick()
        settle(drawer)
        assertTrue(drawer.isDrawerVisible(GravityCompat.END))
        assertEquals(Constants.URL_QWEN_AI, shadowOf(view<WebView>(R.id.webAiView)).lastLoadedUrl)
        view<View>(R.id.tabOverseaAi).performClick()
        assertEquals(Constants.URL_OVERSEA_AI, shadowOf(view<WebView>(R.id.webAiView)).lastLoadedUrl)
        view<View>(R.id.btnAiBack).performClick()
        assertTrue("back first goes back in the page history", drawer.isDrawerVisible(GravityCompat.END))
        // The second back press has no history left, so it closes the drawer once the slide has
        // settled.
        view<View>(R.id.btnAiBack).performClick()
        settle(drawer)
        assertFalse(drawer.isDrawerVisible(GravityCompat.END))

        // The settings overlay reports the licence installed in setUp as active. The domestic key
        // row opens an ACTION_VIEW intent.
        view<View>(R.id.buttonSettings).performClick()
        assertEquals(View.VISIBLE, view<View>(R.id.aiSettingsOverlay).visibility)
        assertEquals(string(R.string.license_status_active), text(R.id.textLicenseStatus))
        view<View>(R.id.rowGetKeyDomestic).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        // Back closes the overlay first and does not finish the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, view<View>(R.id.aiSettingsOverlay).visibility)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aRecordingMadeWhileOpenShowsInTheListThatPlaysRenamesDeletesAndOpensIt() {
        grantEverything()
        launch()
        // Jumps to the recordings page without smooth scrolling. The 100 ms advance lets the page
        // load its list, which starts empty.
        view<ViewPager2>(R.id.viewPagerMain).setCurrentItem(1, false)
        TestSupport.advance(100)
        assertEquals(View.VISIBLE, view<View>(R.id.emptyRecordings).visibility)

        // Records 1.2 s of microphone input the way the host would. startRecording only queues an
        // intent, so the service is built from that intent and started with id 1. The stop intent
        // is delivered as start id 2 once the microphone is drained.
        TestSupport.installMicrophone(seconds = 1.2)
        RecordingService.startRecording(app, false)
        val recorder = Robolectric.buildService(RecordingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        TestSupport.waitUntil { TestSupport.microphoneDrained }
        RecordingService.stopRecording(app)
        recorder.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        val list = view<RecyclerView>(R.id.recyclerRecordings)
        val row = firstRow(list)
        assertEquals(View.GONE, view<View>(R.id.emptyRecordings).visibility)
        val store = RecordingStore.getInstance(app)
        val item = store.listAll().single()
        // Registers the file's duration with Robolectric's media player shadow, so the player can
        // prepare this path when Play is pressed.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
            org.robolectric.shadows.util.DataSource.toDataSource(RecordingStore.audioFile(app, item.fileName).absolutePath),
            org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(item.durationMs.toInt(), 0))
        assertEquals(item.displayName, row.findViewById<TextView>(R.id.textRecordingName).text.toString())

        row.findViewById<View>(R.id.btnPlay).performClick()
        assertTrue(RecordingPlayer.isPlaying)
        RecordingPlayer.stop()

        row.findViewById<View>(R.id.btnRename).performClick()
        val rename = TestSupport.dialogTitled(string(R.string.rec_rename_title))
        // The rename dialog's only text field receives the new name, and the positive button
        // writes it to the store under the same id.
        TestSupport.findEdit(rename.window!!.decorView)!!.setText("晨跑")
        TestSupport.clickButton(rename, DialogInterface.BUTTON_POSITIVE)
        assertEquals("晨跑", store.findById(item.id)!!.displayName)

        // Tapping the row itself opens the detail screen, with the recording's id as an extra.
        row.performClick()
        assertEquals(item.id, shadowOf(activity).nextStartedActivity.getLongExtra(RecordingDetailActivity.EXTRA_RECORDING_ID, -1))

        // The row is looked up again instead of reusing the earlier one, since the list may have
        // rebound its rows after the rename.
        firstRow(list).findViewById<View>(R.id.btnDelete).performClick()
        TestSupport.clickButton(TestSupport.dialogTitled(string(R.string.rec_delete_title)), DialogInterface.BUTTON_POSITIVE)
        assertTrue(store.listAll().isEmpty())
        assertEquals(View.VISIBLE, view<View>(R.id.emptyRecordings).visibility)
    }

    @Test
    fun lanBannerShowsTheAccessUrl() {
        grantEverything()
        launch()
        view<ViewPager2>(R.id.viewPagerMain).setCurrentItem(1, false)
        TestSupport.advance(100)
        assertTrue(RecordingWebServer.isRunning())
        // accessUrl returns null when there is no LAN address, and the banner then shows the
        // not-connected text instead.
        assertEquals(RecordingWebServer.accessUrl(app) ?: string(R.string.main_lan_not_connected), text(R.id.textLanUrl))
        view<View>(R.id.btnCopyLanUrl).performClick()
        // Copy shows one of two toasts, depending on whether a URL was available to copy.
        assertTrue(ShadowToast.getTextOfLatestToast() in setOf(string(R.string.main_lan_url_copied), string(R.string.main_lan_not_connected)))
    }

    @Test
    fun aiProvidersAreAddedCheckedTestedEditedAndDeleted() {
        openSettingsTab(R.id.tabAi)
        assertEquals(View.VISIBLE, view<View>(R.id.emptyState).visibility)

        view<View>(R.id.btnAddProvider).performClick()
        var form = ShadowDialog.getLatestDialog()
        // Saving with an empty name puts an error on the name field and saves nothing.
        form.findViewById<View>(R.id.btnSave).performClick()
        assertEquals(string(R.string.ai_error_name_empty), form.findViewById<EditText>(R.id.editName).error)
        form.findViewById<EditText>(R.id.editName).setText("本机")
        form.findViewById<EditText>(R.id.editBaseUrl).setText("http://127.0.0.1:8765/v1")
        form.findViewById<EditText>(R.id.editApiKey).setText("stand-in-key")
        // Fetching models runs against the endpoint at the base URL and opens a picker AlertDialog
        // when it finishes. Picking item 0 fills the model field with the first model offered.
        form.findViewById<View>(R.id.btnFetchModels).performClick()
        TestSupport.waitUntil { ShadowDialog.getLatestDialog() is android.app.AlertDialog }
        val picker = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        shadowOf(picker.listView).performItemClick(0)
        assertEquals("stand-in-chat", form.findViewById<EditText>(R.id.editModel).text.toString())
        form.findViewById<View>(R.id.btnSave).performClick()
        assertEquals(listOf("本机"), AiProviderManager.loadProviders(app).map { it.name })

        val list = view<RecyclerView>(R.id.recyclerProviders)
        firstRow(list).findViewById<View>(R.id.btnTest).performClick()
        // The provider test runs in the background, so the test waits for isTestingProvider to
        // clear before looking for the success dialog.
        TestSupport.waitUntil { !activity.isTestingProvider }
        TestSupport.dialogTitled(string(R.string.ai_test_success_title))

        firstRow(list).findViewById<View>(R.id.btnEdit).performClick()
        form = ShadowDialog.getLatestDialog()
        // Editing replaces the provider in place, so the saved list still holds exactly one entry,
        // now carrying the new name.
        form.findViewById<EditText>(R.id.editName).setText("本机 2")
        form.findViewById<View>(R.id.btnSave).performClick()
        assertEquals(listOf("本机 2"), AiProviderManager.loadProviders(app).map { it.name })

        firstRow(list).findViewById<View>(R.id.btnDelete).performClick()
        TestSupport.clickButton(TestSupport.dialogTitled(string(R.string.ai_provider_delete_title)), DialogInterface.BUTTON_POSITIVE)
        assertTrue(AiProviderManager.loadProviders(app).isEmpty())
        assertEquals(View.VISIBLE, view<View>(R.id.emptyState).visibility)
    }

    @Test
    fun shakeLevelsAreSavedCheckedAndPreviewed() {
        openSettingsTab(R.id.tabShake)
        assertEquals(View.VISIBLE, view<View>(R.id.sectionShake).visibility)
        // An emergency level of 11 does not fit the other levels, so saving is refused with a
        // toast. A level of 7 is accepted and stored.
        view<EditText>(R.id.editLevelEmergency).setText("11")
        view<View>(R.id.btnSaveLevels).performClick()
        assertEquals(string(R.string.cal_level_mismatch), ShadowToast.getTextOfLatestToast())
        view<EditText>(R.id.editLevelEmergency).setText("7")
        view<View>(R.id.btnSaveLevels).performClick()
        assertEquals(7, prefs.shakeLevels.emergency)
        // The preview is expected to match thresholds computed from the saved levels, with no
        // calibration and the current sensitivity.
        val t = ShakeCalibration.thresholdsFor(prefs.shakeLevels, null, prefs.sensitivity)
        assertEquals(string(R.string.cal_threshold_preview, t.flashlight, t.recordStart, t.recordStop, t.emergency), text(R.id.textThresholdPreview))
        activity.updatePostureText(ShakePosture.DOWN)
        assertEquals(string(R.string.cal_posture_value, string(R.string.cal_posture_down)), text(R.id.textPostureValue))

        // No FlashlightService runs in this test, so starting calibration only shows a toast
        // asking for the service.
        view<View>(R.id.btnStartCalibration).performClick()
        assertEquals(string(R.string.cal_service_required), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun calibrationSamplesATierFromTheRunningServiceAndResets() {
        val accelerometer = TestSupport.Accelerometer()
        // Unlike the previous test, the service is created and started before the screen opens, so
        // calibration can begin.
        val service = Robolectric.buildService(FlashlightService::class.java).create().startCommand(0, 1)
        openSettingsTab(R.id.tabShake)
        view<View>(R.id.btnStartCalibration).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val tiers = dialog.findViewById<android.view.ViewGroup>(R.id.listCalibrationTiers)
        // The dialog lists five tiers, and the second one (index 1) is sampled.
        assertEquals(5, tiers.childCount)
        tiers.getChildAt(1).performClick()
        // Five still samples come first. Then come three shakes, each a single 30-unit spike on x
        // with gravity on z, followed by rest samples around a 450 ms pause.
        accelerometer.rest(samples = 5)
        repeat(3) {
            accelerometer.feed(30f, 0f, 9.81f)
            accelerometer.rest(samples = 3)
            TestSupport.pause(450)
            accelerometer.rest(samples = 1)
        }
        // The result is written to prefs asynchronously. The anchor stored for tier 1 is expected
        // within 0.01 of 10.
        TestSupport.waitUntil { prefs.shakeCalibrationJson.isNotEmpty() }
        assertEquals(10f, ShakeCalibration.anchorsFrom(prefs.shakeCalibrationJson)!![1]!!, 0.01f)
        assertNotEquals(string(R.string.cal_status_uncalibrated), text(R.id.textCalibrationStatus))

        dialog.dismiss()
        view<View>(R.id.btnResetCalibration).performClick()
        // Confirming the reset dialog clears the stored calibration.
        TestSupport.clickButton(TestSupport.dialogTitled(string(R.string.cal_reset_title)), DialogInterface.BUTTON_POSITIVE)
        assertEquals("", prefs.shakeCalibrationJson)
        service.destroy()
    }

    @Test
    fun leftDrawerCarouselSyncsAddsDeletesAndOpensLinks() {
        grantEverything()
        launch()
        val pager = view<ViewPager2>(R.id.viewPagerCarousel)
        // The startup sync supplies two carousel images, and the indicator has one child per
        // image.
        TestSupport.waitUntil { pager.adapter!!.itemCount == 2 }
        assertEquals(2, view<android.view.ViewGroup>(R.id.layoutIndicator).childCount)

        // Copies a stub banner into the cache to act as the picked file.
        val picture = File(app.cacheDir, "pick.png").apply { writeBytes(File("stubs/carousel/banner_1.png").readBytes()) }
        view<View>(R.id.buttonAddImage).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        // The image picker was launched for a result. That result is fed back with the file's Uri,
        // which adds a third image and shows a toast.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        assertEquals(string(R.string.carousel_image_added), ShadowToast.getTextOfLatestToast())
        assertEquals(3, pager.adapter!!.itemCount)

        // The pager needs a size before it creates pages. Its child 0 is its internal
        // RecyclerView, whose view holders give access to the page views.
        pager.measure(0, 0); pager.layout(0, 0, 600, 300)
        TestSupport.advance(100)
        val recycler = pager.getChildAt(0) as RecyclerView
        // Tapping an image opens its link with ACTION_VIEW.
        recycler.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.imageCarousel).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)

        // Edit mode shows a delete button on each page. Confirming the delete dialog brings the
        // count back to 2.
        view<View>(R.id.buttonEdit).performClick()
        TestSupport.advance(100)
        recycler.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.buttonDelete).performClick()
        TestSupport.clickButton(TestSupport.dialogTitled(string(R.string.carousel_delete_image)), DialogInterface.BUTTON_POSITIVE)
        assertEquals(2, pager.adapter!!.itemCount)
    }

    @Test
    fun leftDrawerMenuChecksUpdatesSendsFeedbackAndOpensTheLog() {
        grantEverything()
        launch()
        view<View>(R.id.menuCheckUpdate).performClick()
        // dialogTitled is wrapped in runCatching so the wait keeps retrying until the update check
        // has opened its dialog.
        TestSupport.waitUntil { runCatching { TestSupport.dialogTitled(string(R.string.update_title)) }.isSuccess }
        TestSupport.clickButton(TestSupport.dialogTitled(string(R.string.update_title)), DialogInterface.BUTTON_POSITIVE)
        assertEquals(string(R.string.update_downloading), ShadowToast.getTextOfLatestToast())

        view<View>(R.id.menuFeedback).performClick()
        val feedback = TestSupport.dialogTitled(string(R.string.feedback_title))
        // The nanoTime suffix makes the feedback text differ on every run.
        TestSupport.findEdit(feedback.window!!.decorView)!!.setText("夜里摇一摇很好用 ${System.nanoTime()}")
        TestSupport.clickButton(feedback, DialogInterface.BUTTON_POSITIVE)
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == string(R.string.feedback_thanks) }

        // The callback maps each server error code to its own toast, and a null body to the retry
        // message. Each toast is posted, so the clock advances 10 ms before every check.
        FeedbackSubmitCallback(activity).invoke(false, """{"error":"request_too_frequent"}""")
        TestSupport.advance(10)
        assertEquals(string(R.string.feedback_error_frequent), ShadowToast.getTextOfLatestToast())
        FeedbackSubmitCallback(activity).invoke(false, """{"error":"invalid_signature"}""")
        TestSupport.advance(10)
        assertEquals(string(R.string.feedback_error_signature), ShadowToast.getTextOfLatestToast())
        FeedbackSubmitCallback(activity).invoke(false, null)
        TestSupport.advance(10)
        assertEquals(string(R.string.feedback_error_retry), ShadowToast.getTextOfLatestToast())

        view<View>(R.id.menuRunLog).performClick()
        assertEquals(LogViewerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun announcementFromItsNotificationIsShownAndMarkedSeen() {
        grantEverything()
        // Launching with the announcement id extra opens that announcement's dialog once it loads.
        // The positive button stores the seen key, which joins the id and the announcement's time
        // with a colon.
        launch(Intent(app, MainActivity::class.java).putExtra(Constants.EXTRA_ANNOUNCEMENT_ID, 2L))
        TestSupport.waitUntil { runCatching { TestSupport.dialogTitled("新功能：录音 AI 摘要") }.isSuccess }
        TestSupport.clickButton(TestSupport.dialogTitled("新功能：录音 AI 摘要"), DialogInterface.BUTTON_POSITIVE)
        assertEquals("2:2026-12-01 09:30:00", prefs.announcementSeen)
    }
}
