/*
 * Covers the licence gate screen and the status rules of LicenseManager. The UI tests click
 * through the gate and wait until a button is enabled again, which marks the end of each
 * background request. The state test writes snapshots through TestSupport.license with a status,
 * remaining seconds or a wall-clock anchor offset. It then reads back currentStatus, canUse and
 * remaining time.
 */
package com.example.shakeflashlight

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The licence gate against the licence stand-in (which always refuses) and LicenseManager's states. */
@RunWith(RobolectricTestRunner::class)
class LicenseTest {

    private val app get() = TestSupport.app

    @Before
    fun setUp() = TestSupport.resetSingletons()

    @Test
    fun gateActivationShowsTheMappedErrors() {
        val gate = Robolectric.buildActivity(LicenseGateActivity::class.java).setup().get()
        val hint = gate.findViewById<TextView>(R.id.textLicenseHint)
        // An empty key is rejected with the key-empty text before any request is made.
        gate.findViewById<View>(R.id.btnActivateLicense).performClick()
        assertEquals(app.getString(R.string.license_error_key_empty), hint.text.toString())

        gate.findViewById<EditText>(R.id.editLicenseKey).setText("ABCD-EFGH-1234")
        gate.findViewById<View>(R.id.btnActivateLicense).performClick()
        // The activate button comes back enabled only when the request has finished, so the hint
        // can be read after that.
        TestSupport.waitUntil { gate.findViewById<View>(R.id.btnActivateLicense).isEnabled }
        assertEquals(app.getString(R.string.license_error_not_found), hint.text.toString())
        assertFalse(LicenseManager.canUse(app))

        // A failed re-check shows a toast and leaves the status line at unauthorized.
        gate.findViewById<View>(R.id.textRetry).performClick()
        TestSupport.waitUntil { gate.findViewById<View>(R.id.textRetry).isEnabled }
        assertEquals(app.getString(R.string.license_gate_check_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(app.getString(R.string.license_status_unauthorized),
            gate.findViewById<TextView>(R.id.textLicenseStatus).text.toString())
    }

    @Test
    fun getKeyDialogOpensItsLinksAndBackKeepsTheGate() {
        val controller = Robolectric.buildActivity(LicenseGateActivity::class.java).setup()
        val gate = controller.get()
        gate.findViewById<View>(R.id.btnGetKey).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog row opens a VIEW intent for its link, leaving the gate in the back stack.
        dialog.findViewById<View>(R.id.rowGetKeyGroup).performClick()
        val opened = shadowOf(gate).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://group.example/join", opened.dataString)

        // Back on the gate does not finish it, so the app cannot be entered without a licence.
        gate.onBackPressedDispatcher.onBackPressed()
        assertFalse(gate.isFinishing)
    }

    @Test
    fun licenceStatesFollowTheSnapshotAndTheClocks() {
        assertEquals(LicenseManager.LicenseStatus.UNKNOWN, LicenseManager.currentStatus(app))

        TestSupport.license("TRIAL", remainingSeconds = 3600)
        assertEquals(LicenseManager.LicenseStatus.TRIAL, LicenseManager.currentStatus(app))
        assertTrue(LicenseManager.canUse(app))

        // An active licence 100 s past its end still works as offline grace. A trial 4 days
        // (345600 s) past its end is expired and unusable.
        TestSupport.license("ACTIVE", remainingSeconds = -100)
        assertEquals(LicenseManager.LicenseStatus.OFFLINE_GRACE, LicenseManager.currentStatus(app))
        assertTrue(LicenseManager.canUse(app))

        TestSupport.license("TRIAL", remainingSeconds = -4L * 86400)
        assertEquals(LicenseManager.LicenseStatus.EXPIRED, LicenseManager.currentStatus(app))
        assertFalse(LicenseManager.canUse(app))

        // Moving the wall-clock anchor back an hour without matching boot-clock time makes the
        // status unknown and unusable.
        TestSupport.license("ACTIVE", anchorWallOffsetMs = -3_600_000)
        assertEquals("wall clock moved 1 h while the boot clock did not", LicenseManager.LicenseStatus.UNKNOWN, LicenseManager.currentStatus(app))
        assertFalse(LicenseManager.canUse(app))

        TestSupport.license("REVOKED")
        assertFalse(LicenseManager.canUse(app))

        // A permanent licence ignores that clock mismatch and reports Long.MAX_VALUE remaining
        // seconds.
        TestSupport.license("PERMANENT", anchorWallOffsetMs = -3_600_000)
        assertTrue(LicenseManager.canUse(app))
        assertEquals(Long.MAX_VALUE, LicenseManager.remainingSeconds(app))

        PrefsHelper.getInstance(app).setLicenseSnapshotJson("{broken")
        assertFalse(LicenseManager.canUse(app))

        // Leftover units are dropped. 90061 s = 86400 + 3600 + 61 formats as 1 day 1 hour. 3700 s
        // = 3600 + 60 + 40 formats as 1 hour 1 minute. 0 gives the zero text.
        assertEquals(app.getString(R.string.license_remaining_days_hours, 1L, 1L), LicenseManager.formatRemaining(app, 90061))
        assertEquals(app.getString(R.string.license_remaining_hours_minutes, 1L, 1L), LicenseManager.formatRemaining(app, 3700))
        assertEquals(app.getString(R.string.license_remaining_zero), LicenseManager.formatRemaining(app, 0))
    }
}
