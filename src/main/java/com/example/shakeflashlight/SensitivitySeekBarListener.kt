/*
 * Applies shake sensitivity on every slider change by saving it to prefs, pushing it to
 * FlashlightService and updating the label, and logs only when the drag ends.
 */
package com.example.shakeflashlight

import android.widget.SeekBar

class SensitivitySeekBarListener(
    private val activity: MainActivity
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress 0 maps to sensitivity 1.
        val sensitivity = progress + 1
        activity.prefs.sensitivity = sensitivity
        FlashlightService.updateSensitivity(sensitivity)
        activity.mainPageBinding.textSensitivityValue.text = sensitivity.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        val sensitivity = (seekBar?.progress ?: 0) + 1
        AppLogger.i("Sensor", "灵敏度调节: $sensitivity")
    }
}
