/*
 * Applies brightness on every slider change by saving it to prefs, sending it to the flashlight
 * controller and updating the label, and logs only when the drag ends.
 */
package com.example.shakeflashlight

import android.widget.SeekBar

class BrightnessSeekBarListener(
    private val activity: MainActivity
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress is offset by one, so progress 0 gives 1% and brightness is never zero.
        val brightness = progress + 1
        activity.prefs.brightness = brightness
        activity.flashlightController.setBrightness(brightness)
        activity.mainPageBinding.textBrightnessValue.text = "${brightness}%"
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        val brightness = (seekBar?.progress ?: 0) + 1
        AppLogger.i("Flashlight", "亮度调节: $brightness")
    }
}
