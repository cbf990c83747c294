/*
 * Drives RecordingService the way the system would: startRecording, markEmergency and
 * stopRecording hand it intents, and the helpers build the service from the first one and deliver
 * later ones through startCommand. installMicrophone supplies a known set of samples, so the saved
 * WAV can be compared with them one by one. The service's static callbacks feed the stopped and
 * failed fields that the tests assert on. The last test drives RecordingStore directly: ordering,
 * rename, summary and deleting a row together with its file.
 */
package com.example.shakeflashlight

import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Recording through RecordingService as the host runs it, the store behind it and the detail page. */
@RunWith(RobolectricTestRunner::class)
class RecordingTest {

    private val app get() = TestSupport.app
    /**
     * Holds one entry per onRecordingStopped call, with the flag the service passed. The tests
     * expect true for emergency recordings.
     */
    private val stopped = mutableListOf<Boolean>()
    private var failed = 0

    @Before
    fun setUp() {
        TestSupport.resetSingletons()
        // The callbacks are static on RecordingService, so setUp points them at this instance's
        // fields before every test.
        RecordingService.onRecordingStopped = { stopped.add(it) }
        RecordingService.onRecordingFailed = { failed++ }
    }

    private fun start(emergency: Boolean): ServiceController<RecordingService> {
        RecordingService.startRecording(app, emergency)
        // Builds the service from the intent that startRecording queued and runs it as start id 1.
        return Robolectric.buildService(RecordingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    private fun deliverNext(controller: ServiceController<RecordingService>) {
        // Delivers the next queued intent, such as a stop or a mark-emergency, to the same service
        // as start id 2.
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    }

    /** Stops once the microphone has given all it has, and waits for the gesture callback. */
    private fun stopWhenDrained(controller: ServiceController<RecordingService>) {
        TestSupport.waitUntil { TestSupport.microphoneDrained }
        RecordingService.stopRecording(app)
        deliverNext(controller)
        TestSupport.waitUntil { stopped.isNotEmpty() }
    }

    private fun notificationTitle(id: Int): String? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(id)?.let { shadowOf(it).contentTitle?.toString() }

    @Test
    fun recordingIsSavedAsAWavOfTheMicrophoneSamples() {
        // 1.5 s of input is expected to be saved with a duration of 1500 ms.
        val tone = TestSupport.installMicrophone(seconds = 1.5)
        val service = start(emergency = false)
        assertTrue(RecordingService.isRecording)
        assertEquals(app.getString(R.string.rec_notif_recording), notificationTitle(Constants.RECORDING_NOTIFICATION_ID))
        stopWhenDrained(service)

        val item = RecordingStore.getInstance(app).listAll().single()
        assertEquals(1500L, item.durationMs)
        assertEquals(listOf(false), stopped)
        val bytes = RecordingStore.audioFile(app, item.fileName).readBytes()
        // In the standard 44-byte WAV header, "RIFF" comes at offset 0 and the little-endian
        // sample rate at offset 24. The 16-bit PCM samples start at byte 44.
        assertEquals("RIFF", String(bytes, 0, 4))
        assertEquals(Constants.RECORDING_SAMPLE_RATE, ByteBuffer.wrap(bytes, 24, 4).order(ByteOrder.LITTLE_ENDIAN).int)
        val samples = ShortArray(tone.size)
        ByteBuffer.wrap(bytes, 44, bytes.size - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples)
        assertArrayEquals(tone, samples)
        assertEquals(app.getString(R.string.rec_notif_saved), notificationTitle(Constants.RECORDING_SAVED_NOTIFICATION_ID))
        // After saving, the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)

        // The detail page shows and plays it (the host's player is told the file's length).
        val path = RecordingStore.audioFile(app, item.fileName).absolutePath
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(1500, 0))
        val intent = Intent(app, RecordingDetailActivity::class.java).putExtra(RecordingDetailActivity.EXTRA_RECORDING_ID, item.id)
        val detail = Robolectric.buildActivity(RecordingDetailActivity::class.java, intent).setup().get()
        assertEquals(item.displayName, detail.findViewById<android.widget.TextView>(R.id.textDetailTitle).text.toString())
        // 1500 ms is expected to show as "00:01", in whole seconds.
        assertEquals("00:01", detail.findViewById<android.widget.TextView>(R.id.textPlayerDuration).text.toString())
        detail.findViewById<android.view.View>(R.id.btnDetailPlay).performClick()
        assertTrue(RecordingPlayer.isPlaying)
        assertEquals(item.id, RecordingPlayer.currentRecordingId)
    }

    @Test
    fun markEmergencyUpgradesTheRunningRecording() {
        TestSupport.installMicrophone(seconds = 1.2)
        val service = start(emergency = false)
        // Delivered while recording, markEmergency turns the running recording into an emergency
        // one. It changes the ongoing notification, the stopped flag and the saved row.
        RecordingService.markEmergency(app)
        deliverNext(service)
        assertTrue(RecordingService.isEmergencyRecording)
        assertEquals(app.getString(R.string.rec_notif_recording_emergency), notificationTitle(Constants.RECORDING_NOTIFICATION_ID))
        stopWhenDrained(service)
        assertEquals(listOf(true), stopped)
        assertTrue(RecordingStore.getInstance(app).listAll().single().isEmergency)
        assertEquals(app.getString(R.string.rec_notif_saved_emergency), notificationTitle(Constants.RECORDING_SAVED_NOTIFICATION_ID))
    }

    @Test
    fun tooShortRecordingIsDiscardedAndStillEndsTheGesture() {
        // A 0.4 s recording is discarded with an error notification. stopped still receives true,
        // because the recording was started as an emergency.
        TestSupport.installMicrophone(seconds = 0.4)
        val service = start(emergency = true)
        stopWhenDrained(service)
        assertEquals(listOf(true), stopped)
        assertTrue(RecordingStore.getInstance(app).listAll().isEmpty())
        assertEquals(app.getString(R.string.rec_error_too_short), notificationTitle(Constants.RECORDING_SAVED_NOTIFICATION_ID))
    }

    @Test
    fun withoutMicrophonePermissionNothingStartsAndTheGestureIsToldItFailed() {
        // Without the microphone permission no service is started. The failure is reported on a
        // later main-looper turn, so failed only reaches 1 after the clock moves 10 ms.
        RecordingService.startRecording(app, false)
        assertEquals("reported after the caller returns", 0, failed)
        TestSupport.advance(10)
        assertEquals(1, failed)
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(RecordingService.isRecording)
        assertEquals(app.getString(R.string.rec_error_mic_permission), notificationTitle(Constants.RECORDING_SAVED_NOTIFICATION_ID))
    }

    @Test
    fun storeListsNewestFirstRenamesAndDeletesRowAndFile() {
        val store = RecordingStore.getInstance(app)
        // The row inserted second is expected first in listAll.
        val older = store.insert("a.wav", "A", 1_000L, 2_000L, false)
        val newer = store.insert("b.wav", "B", 2_000L, 3_000L, true)
        // Creates b.wav on disk so that delete has a file to remove along with the row.
        RecordingStore.audioFile(app, "b.wav").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(10)) }
        assertEquals(listOf(newer, older), store.listAll().map { it.id })

        assertTrue(store.rename(older, "会议"))
        assertEquals("会议", store.findById(older)!!.displayName)
        store.updateSummary(older, "摘要")
        store.updateAiError(older, null)
        assertEquals("摘要", store.findById(older)!!.summary)

        assertTrue(store.delete(app, newer))
        assertNull(store.findById(newer))
        assertFalse(RecordingStore.audioFile(app, "b.wav").exists())
        // Deleting an id that is already gone returns false.
        assertFalse(store.delete(app, newer))
        // 65,000 ms is 1 min 5 s, giving "01:05". 3,725,000 ms is 1 h 2 min 5 s, giving "1:02:05"
        // with an hours field.
        assertEquals("01:05", RecordingService.formatDuration(65_000))
        assertEquals("1:02:05", RecordingService.formatDuration(3_725_000))
    }
}
