/*
 * Bundles one shake's timestamp, strength, peak acceleration and posture into a value.
 */
package com.example.shakeflashlight

data class ShakeEvent(val timestamp: Long, val strength: ShakeStrength, val peakAccel: Float, val posture: ShakePosture)
