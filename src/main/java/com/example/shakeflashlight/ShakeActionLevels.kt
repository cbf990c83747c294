package com.example.shakeflashlight

/**
 * Per-action shake levels on [ShakeCalibration]'s 0..10 scale; each becomes its own threshold
 * through [ShakeCalibration.thresholdsFor].
 */
data class ShakeActionLevels(
    val flashlight: Int,
    val recordStart: Int,
    val recordStop: Int,
    val emergency: Int
) {
    companion object {
        /** Level 3 gives the default threshold at sensitivity 5; emergency needs a much harder shake. */
        val DEFAULT = ShakeActionLevels(flashlight = 3, recordStart = 3, recordStop = 3, emergency = 9)

        /** Clamps every level into 0..10. */
        fun sanitize(levels: ShakeActionLevels): ShakeActionLevels = ShakeActionLevels(
            flashlight = levels.flashlight.coerceIn(0, 10),
            recordStart = levels.recordStart.coerceIn(0, 10),
            recordStop = levels.recordStop.coerceIn(0, 10),
            emergency = levels.emergency.coerceIn(0, 10)
        )
    }
}
