/*
 * Two-level strength tag carried by each ShakeEvent: NORMAL or VIOLENT.
 */
package com.example.shakeflashlight

enum class ShakeStrength { NORMAL, VIOLENT }
