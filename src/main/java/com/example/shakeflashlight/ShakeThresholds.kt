package com.example.shakeflashlight

// Each of the four actions (flashlight / recordStart / recordStop / emergency)
// gets its own threshold = the level baseline × the device sensitivity trim
// ([ShakeCalibration.finalThreshold]).

/** The four per-action thresholds from one calibration snapshot. */
data class ShakeThresholds(
    val flashlight: Float,
    val recordStart: Float,
    val recordStop: Float,
    val emergency: Float
) {
    /** Lowest of the four thresholds. */
    val gate: Float get() = minOf(flashlight, recordStart, recordStop, emergency)
}
