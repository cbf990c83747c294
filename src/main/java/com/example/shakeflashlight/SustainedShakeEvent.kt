/*
 * Immutable record of a sustained shake's time, length, strength and posture.
 */
package com.example.shakeflashlight

data class SustainedShakeEvent(
    val timestamp: Long,
    val durationMs: Long,
    val strength: ShakeStrength,
    val posture: ShakePosture
)
