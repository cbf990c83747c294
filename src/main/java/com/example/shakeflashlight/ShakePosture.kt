/*
 * Posture tag carried by each ShakeEvent: UP, DOWN or UNKNOWN.
 */
package com.example.shakeflashlight

enum class ShakePosture { UP, DOWN, UNKNOWN }
