/*
 * Hands each calibration peak value to the activity on the UI thread, unless the activity is
 * finishing or destroyed.
 */
package com.example.shakeflashlight

class TierSamplingCallback(private val activity: MainActivity) : (Float) -> Unit {
    override fun invoke(peak: Float) {
        activity.runOnUiThread {
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            activity.onCalibrationPeakSampled(peak)
        }
    }
}
