/*
 * Drives LogViewerActivity over a log that setUp fills with one error, one info and one debug
 * entry under two tags. AppLogger is cleared first so nothing from other tests shows. Rendering is
 * asynchronous, so each filter or action is followed by waitUntil on the log text. The export test
 * adds two device-info lines, picks one model and checks that the written file keeps that model's
 * line and the ordinary entries but not the other model's line.
 */
package com.example.shakeflashlight

import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Spinner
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
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

/** The run-log screen: level and tag filters, search, copy, clear. */
@RunWith(RobolectricTestRunner::class)
class LogViewerTest {

    @Before
    fun setUp() {
        TestSupport.resetSingletons()
        AppLogger.clear()
        AppLogger.e("Flashlight", "相机打不开")
        AppLogger.i("Sensor", "摇晃触发")
        AppLogger.d("Sensor", "原始数据")
    }

    @Test
    fun filtersSearchCopyAndClear() {
        val activity = Robolectric.buildActivity(LogViewerActivity::class.java).setup().get()
        val text = activity.findViewById<TextView>(R.id.textLog)
        TestSupport.waitUntil { text.text.contains("原始数据") }
        val spans = (text.text as Spanned).getSpans(0, text.length(), ForegroundColorSpan::class.java)
        // One colour span per rendered line, so every level keeps its colour after filtering.
        assertEquals("every entry keeps its level colour", text.text.split('\n').size, spans.size)

        activity.findViewById<View>(R.id.btnFilterError).performClick()
        TestSupport.waitUntil { !text.text.contains("摇晃触发") }
        assertTrue(text.text.contains("相机打不开"))

        activity.findViewById<View>(R.id.btnFilterAll).performClick()
        // Position 5 of the tag spinner must narrow the view to the Sensor entries, as the wait
        // condition checks.
        activity.findViewById<Spinner>(R.id.spinnerTag).setSelection(5)
        TestSupport.waitUntil { text.text.contains("摇晃触发") && !text.text.contains("相机打不开") }

        activity.findViewById<View>(R.id.btnSearch).performClick()
        val search = TestSupport.dialogTitled(activity.getString(R.string.log_search_title))
        TestSupport.findEdit(search.window!!.decorView)!!.setText("原始")
        TestSupport.clickButton(search, DialogInterface.BUTTON_POSITIVE)
        // The search text matches only the debug entry, so the toast reports one hit.
        assertEquals(activity.getString(R.string.log_search_found, 1), ShadowToast.getTextOfLatestToast())

        activity.findViewById<View>(R.id.btnCopyAll).performClick()
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.contains("原始数据"))

        activity.findViewById<View>(R.id.btnClear).performClick()
        // Clearing needs the dialog's confirmation. It empties both the view and AppLogger's
        // stored entries.
        TestSupport.clickButton(TestSupport.dialogTitled(activity.getString(R.string.log_clear_title)), DialogInterface.BUTTON_POSITIVE)
        TestSupport.waitUntil { text.text.toString() == activity.getString(R.string.log_empty) }
        assertFalse(AppLogger.getLogs().any { it.message == "相机打不开" })
    }

    @Test
    fun aChosenModelsExportKeepsThatModelsDeviceLine() {
        AppLogger.i("Device", "Brand=Acme, Model=Zeta One, Manufacturer=Acme")
        AppLogger.i("Device", "Brand=Borealis, Model=B7, Manufacturer=Borealis")
        val activity = Robolectric.buildActivity(LogViewerActivity::class.java).setup().get()
        val spinner = activity.findViewById<Spinner>(R.id.spinnerDeviceModel)
        // Selects the spinner entry whose label mentions B7 rather than relying on a fixed
        // position.
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it).toString().contains("B7") })
        // Runs the pending main-looper tasks so the selection listener has fired before exporting.
        TestSupport.advance(0)
        activity.findViewById<View>(R.id.btnExport).performClick()

        // Export asks for a target document through an activity result. If no request was made,
        // the latest toast becomes the failure message.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertTrue(ShadowToast.getTextOfLatestToast().orEmpty(), request != null)
        val uri = Uri.parse("content://export/logs.txt")
        val written = ByteArrayOutputStream()
        // Writes to this URI land in the in-memory buffer, so the exported text can be read after
        // the result is delivered.
        shadowOf(activity.contentResolver).registerOutputStream(uri, written)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The completion toast names the chosen model, which marks the end of the write.
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast().orEmpty().contains("B7") }
        val exported = written.toString(Charsets.UTF_8)
        assertTrue(exported.contains("Model=B7") && exported.contains("摇晃触发"))
        assertFalse(exported.contains("Model=Zeta One"))
    }
}
