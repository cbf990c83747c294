/*
 * Calls AlarmReceiver directly and sends boot broadcasts through the test app, then checks which
 * service start was requested and which alarms remain. The enabled flag in PrefsHelper decides
 * both whether the restart alarm starts FlashlightService and whether it rearms. The boot path
 * also needs auto-start and a licence, and starts only once Constants.RESTART_DELAY_MS of test
 * clock has passed.
 */
package com.example.shakeflashlight

import android.app.AlarmManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Keep-alive alarms and the start after boot, as the host delivers their broadcasts. */
@RunWith(RobolectricTestRunner::class)
class KeepAliveTest {

    private val app get() = TestSupport.app
    private val prefs get() = PrefsHelper.getInstance(app)
    /**
     * A getter, so each assertion sees the alarm shadow of the current app.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before
    fun setUp() = TestSupport.resetSingletons()

    @Test
    fun keepAliveRestartsTheEnabledServiceAndReschedulesItself() {
        prefs.isServiceEnabled = true
        AlarmReceiver().onReceive(app, Intent(Constants.ACTION_RESTART_SERVICE))
        assertEquals(FlashlightService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(Constants.ACTION_RESTART_SERVICE, shadowOf(alarms.nextScheduledAlarm!!.operation).savedIntent.action)

        // Once disabled, the same alarm neither starts the service nor schedules another alarm.
        prefs.isServiceEnabled = false
        AlarmReceiver().onReceive(app, Intent(Constants.ACTION_RESTART_SERVICE))
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun bootStartsTheServiceAfterTheDelayOnlyWithAutoStartAndALicence() {
        prefs.isAutoStartEnabled = true
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        TestSupport.advance(Constants.RESTART_DELAY_MS)
        assertNull("no licence, no start", shadowOf(app).nextStartedService)
        // Boot with auto-start sets the enabled flag even though the missing licence blocks the
        // start.
        assertTrue(prefs.isServiceEnabled)

        TestSupport.license()
        app.sendBroadcast(Intent(Intent.ACTION_USER_UNLOCKED))
        // 100 ms before the delay nothing has started yet. The remaining 100 ms below completes
        // it.
        TestSupport.advance(Constants.RESTART_DELAY_MS - 100)
        assertNull(shadowOf(app).nextStartedService)
        val receiver = shadowOf(shadowOf(app).getReceiversForIntent(Intent(Intent.ACTION_USER_UNLOCKED)).single())
        // The receiver's pending result stays unfinished while the delayed start is outstanding
        // and finishes right after it.
        assertFalse("the broadcast stays open until the delayed start", shadowOf(receiver.originalPendingResult).future.isDone)
        TestSupport.advance(100)
        assertEquals(FlashlightService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(shadowOf(receiver.originalPendingResult).future.isDone)
    }
}
