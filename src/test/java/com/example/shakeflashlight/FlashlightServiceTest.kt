/*
 * Drives FlashlightService under Robolectric with a simulated accelerometer, a fake flash camera
 * and, where needed, a fake microphone. The outcome is read back from torch state, notifications,
 * started-service intents, alarms and RecordingStore. Setup order matters: singletons are reset
 * and a licence and camera are installed before the service is created, because without a licence
 * the service stops itself (last test). Services the code starts are not run by the host, so the
 * tests build RecordingService from the next queued intent and hand later intents to the same
 * controller.
 */
package com.example.shakeflashlight

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The shake service as the host runs it: accelerometer readings in, torch, recordings and notifications out. */
@RunWith(RobolectricTestRunner::class)
class FlashlightServiceTest {

    private lateinit var service: ServiceController<FlashlightService>
    private lateinit var accelerometer: TestSupport.Accelerometer

    @Before
    fun setUp() {
        TestSupport.resetSingletons()
        TestSupport.license()
        TestSupport.installFlashCamera()
        accelerometer = TestSupport.Accelerometer()
        // Creates the service and delivers one start command (flags 0, start id 1), as a first
        // start would.
        service = Robolectric.buildService(FlashlightService::class.java).create().startCommand(0, 1)
        // Resting readings come first so each test's shakes start from a still phone.
        accelerometer.rest(samples = 40)
    }

    @After
    fun tearDown() {
        // Tests that destroy the service themselves would otherwise destroy it a second time here.
        if (FlashlightService.isRunning()) service.destroy()
    }

    private fun waitForRecordingSaved(): RecordingItem {
        // A recording counts as saved once RecordingService is no longer recording and the store
        // has at least one entry.
        TestSupport.waitUntil { !RecordingService.isRecording && RecordingStore.getInstance(TestSupport.app).listAll().isNotEmpty() }
        return RecordingStore.getInstance(TestSupport.app).listAll().first()
    }

    /** The RecordingService the host starts for the service's intents, with their commands delivered. */
    private fun hostRecordingService(): ServiceController<RecordingService> {
        // nextStartedService takes the intent off the shadow's queue, so each call consumes one
        // start request.
        val controller = Robolectric.buildService(RecordingService::class.java, shadowOf(TestSupport.app).nextStartedService)
        return controller.create().startCommand(0, 1)
    }

    @Test
    fun normalShakeTogglesTheTorchAndTheNotificationFollows() {
        val manager = TestSupport.app.getSystemService(NotificationManager::class.java)
        // The channel already exists because the Application's onCreate registered it.
        assertNotNull("channels exist", manager.getNotificationChannel(Constants.NOTIFICATION_CHANNEL_ID))
        val nm = shadowOf(manager)
        assertEquals(TestSupport.app.getString(R.string.notif_state_idle),
            shadowOf(nm.getNotification(FOREGROUND_NOTIFICATION_ID)).contentText)

        accelerometer.flick(15f)
        assertTrue(TestSupport.torchOn())
        assertEquals(TestSupport.app.getString(R.string.notif_state_torch_on),
            shadowOf(nm.getNotification(FOREGROUND_NOTIFICATION_ID)).contentText)

        accelerometer.flick(15f)
        // A shake inside the 2 s lock is ignored. Pausing 2100 ms moves past the lock, so the
        // third flick turns the torch off.
        assertTrue("a shake within the 2 s lock is ignored", TestSupport.torchOn())
        TestSupport.pause(2100)
        accelerometer.flick(15f)
        assertFalse(TestSupport.torchOn())
    }

    @Test
    fun twoFaceDownShakesRecordAndSustainedShakingStops() {
        TestSupport.installMicrophone(seconds = 2.0)
        // One hundred face-down resting samples put the phone face down before the shakes arrive.
        accelerometer.rest(faceDown = true, samples = 100)
        accelerometer.flick(15f, faceDown = true)
        assertNull("one face-down shake only arms", shadowOf(TestSupport.app).peekNextStartedService())
        TestSupport.pause(2100)
        accelerometer.flick(15f, faceDown = true)
        // A face-down double shake records without lighting the torch.
        assertFalse(TestSupport.torchOn())
        val recorder = hostRecordingService()
        assertTrue(RecordingService.isRecording)

        // 3300 ms of sustained shaking at 6 stops the recording. The saved duration equals the 2.0
        // s the fake microphone supplies, hence 2000 ms.
        accelerometer.shake(3300, 6f, faceDown = true)
        TestSupport.waitUntil { TestSupport.microphoneDrained }
        // The stop request the service queued is delivered to the existing recorder as start id 2,
        // as the host would.
        recorder.withIntent(shadowOf(TestSupport.app).nextStartedService).startCommand(0, 2)
        val saved = waitForRecordingSaved()
        assertFalse(saved.isEmergency)
        assertEquals(2000L, saved.durationMs)
    }

    @Test
    fun emergencyPeakLightsAndRecordsUntilThreeSecondsOfViolentShaking() {
        TestSupport.installMicrophone(seconds = 1.5)
        // A single 30 peak counts as an emergency on its own: torch on, emergency notification
        // state and an emergency recording.
        accelerometer.flick(30f)
        assertTrue(TestSupport.torchOn())
        assertEquals(TestSupport.app.getString(R.string.notif_state_emergency),
            shadowOf(shadowOf(TestSupport.app.getSystemService(NotificationManager::class.java))
                .getNotification(FOREGROUND_NOTIFICATION_ID)).contentText)
        val recorder = hostRecordingService()
        assertTrue(RecordingService.isEmergencyRecording)

        // 3600 ms of shaking at 20 is what ends emergency mode. Saving then marks the item as an
        // emergency and turns the torch off.
        accelerometer.shake(3600, 20f)
        TestSupport.waitUntil { TestSupport.microphoneDrained }
        recorder.withIntent(shadowOf(TestSupport.app).nextStartedService).startCommand(0, 2)
        assertTrue(waitForRecordingSaved().isEmergency)
        assertFalse("leaving emergency turns the torch off", TestSupport.torchOn())
    }

    @Test
    fun destroyWhileEnabledSchedulesARestartButTheStopActionStaysStopped() {
        val prefs = PrefsHelper.getInstance(TestSupport.app)
        val alarms = shadowOf(TestSupport.app.getSystemService(AlarmManager::class.java))
        prefs.isServiceEnabled = true
        // Destroying while the enabled flag is set schedules an alarm carrying the restart action.
        service.destroy()
        assertFalse(FlashlightService.isRunning())
        assertEquals(Constants.ACTION_RESTART_SERVICE, shadowOf(alarms.nextScheduledAlarm!!.operation).savedIntent.action)

        val restarted = Robolectric.buildService(FlashlightService::class.java).create().startCommand(0, 1)
        // The stop action makes the service stop itself and clears the enabled flag. After that no
        // restart alarm is left.
        restarted.withIntent(Intent(Constants.ACTION_STOP_SERVICE)).startCommand(0, 2)
        assertTrue(shadowOf(restarted.get()).isStoppedBySelf)
        restarted.destroy()
        assertFalse(prefs.isServiceEnabled)
        assertNull("no restart is scheduled after the stop action", alarms.nextScheduledAlarm)
    }

    @Test
    fun withoutALicenceTheServiceRefusesToRun() {
        // An empty licence snapshot is enough for the service to stop itself on start.
        PrefsHelper.getInstance(TestSupport.app).setLicenseSnapshotJson("")
        val refused = Robolectric.buildService(FlashlightService::class.java).create().startCommand(0, 1)
        assertTrue(shadowOf(refused.get()).isStoppedBySelf)
    }
}
