/*
 * Checks the shake rules as plain functions, with no device or looper: the sensitivity curve and
 * trim, calibration tables built from five anchors and stored as JSON, and posture and strength
 * decisions. Each test calls the rules directly with fixed inputs, so they share no state and need
 * no order.
 */
package com.example.shakeflashlight

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The pure rules the shake gestures rest on: thresholds, calibration tables, posture, strength. */
class ShakeRulesTest {

    @Test
    fun sensitivityCurveAndTrimMeetAtTheirBounds() {
        // Higher sensitivity lowers the threshold: 1 gives 16 and 10 gives 5.5, and 42 is held at
        // the level-10 value.
        assertEquals(16f, ShakeDetector.thresholdFor(1), 0f)
        assertEquals(13f, ShakeDetector.thresholdFor(3), 0f)
        assertEquals(10f, ShakeDetector.thresholdFor(6), 0f)
        assertEquals(5.5f, ShakeDetector.thresholdFor(10), 0f)
        assertEquals(5.5f, ShakeDetector.thresholdFor(42), 0f)
        assertEquals(1f, ShakeCalibration.trimFactor(5), 0f)
        // With no calibration table and the neutral trim of 5, the flashlight threshold is the
        // default base for level 3.
        val t = ShakeCalibration.thresholdsFor(ShakeActionLevels.DEFAULT, null, 5)
        assertEquals(ShakeCalibration.defaultBaseForLevel(3), t.flashlight, 1e-4f)
        assertEquals(20.2f * 16f / 11f, ShakeCalibration.finalThreshold(10, null, 1), 1e-3f)
        // Each out-of-range level is clamped into 0..10, so -2 becomes 0 and 12 becomes 10.
        assertEquals(ShakeActionLevels(0, 10, 3, 10), ShakeActionLevels.sanitize(ShakeActionLevels(-2, 12, 3, 10)))
    }

    @Test
    fun anchorsBuildARisingTableAndSurviveJson() {
        // The five anchors sit at levels 2, 4, 6, 8 and 10, so 30 lands on table[8] and 50 on
        // table[10].
        val table = ShakeCalibration.buildTableFromAnchors(listOf(10f, 10f, null, 30f, 50f))!!
        assertEquals(10f, table[0], 0f)
        assertEquals(10f, table[2], 0f)
        assertEquals("a repeated anchor rises by MIN_STEP past the lifted midpoint", 10.4f, table[4], 1e-4f)
        assertEquals("a missing anchor takes the default", ShakeCalibration.defaultBaseForLevel(6), table[6], 1e-4f)
        assertEquals("anchors are clamped", ShakeCalibration.MAX_THRESHOLD, table[10], 0f)
        // The rise of at least MIN_STEP per level is checked only from index 3 upward.
        for (i in 3 until table.size) assert(table[i] >= table[i - 1] + ShakeCalibration.MIN_STEP - 1e-4f)
        // A table needs at least one usable anchor, and null, negative, NaN and zero all count as
        // unusable.
        assertNull(ShakeCalibration.buildTableFromAnchors(listOf(null, -1f, Float.NaN, null, 0f)))
        assertNull(ShakeCalibration.buildTableFromAnchors(listOf(1f, 2f)))

        val json = ShakeCalibration.toJson(listOf(9f, 11f, null, 15f, 17f), 1234L)
        assertEquals(listOf(9f, 11f, null, 15f, 17f), ShakeCalibration.anchorsFrom(json))
        assertEquals(1234L, ShakeCalibration.calibratedAtFrom(json))
        assertArrayEquals(ShakeCalibration.buildTableFromAnchors(listOf(9f, 11f, null, 15f, 17f)), ShakeCalibration.fromJson(json), 0f)

        val legacy = """{"table":[1,2,3,4,5,6,7,8,9,10,11]}"""
        // From an old 11-entry table, entries 2, 4, 6, 8 and 10 become the anchors.
        assertEquals(listOf(3f, 5f, 7f, 9f, 11f), ShakeCalibration.anchorsFrom(legacy))
        assertNull(ShakeCalibration.anchorsFrom("""{"table":[1,2,3,4,5,6,7,8,9,10,-1]}"""))
        assertNull(ShakeCalibration.anchorsFrom("not json"))
    }

    @Test
    fun postureHasHysteresisAndStrengthIsStrictlyAboveEmergency() {
        assertEquals(ShakePosture.UP, ShakeDetector.resolvePosture(ShakePosture.UNKNOWN, 3.1f))
        // Once UP, z = 2 keeps the posture, but z = 1 drops it to UNKNOWN.
        assertEquals(ShakePosture.UP, ShakeDetector.resolvePosture(ShakePosture.UP, 2f))
        assertEquals(ShakePosture.UNKNOWN, ShakeDetector.resolvePosture(ShakePosture.UP, 1f))
        assertEquals(ShakePosture.DOWN, ShakeDetector.resolvePosture(ShakePosture.UP, -3.5f))
        assertEquals(ShakePosture.DOWN, ShakeDetector.resolvePosture(ShakePosture.DOWN, -2f))
        assertEquals(0f, ShakeDetector.normalizedGravityZ(0f, 0f, 0.5f), 0f)
        // A reading along z alone is scaled up to standard gravity, while a magnitude of 0.5
        // yields 0.
        assertEquals(9.80665f, ShakeDetector.normalizedGravityZ(0f, 0f, 4.9f), 1e-4f)
        assertEquals(ShakeStrength.NORMAL, ShakeDetector.strengthFor(18f, 18f))
        assertEquals(ShakeStrength.VIOLENT, ShakeDetector.strengthFor(18.01f, 18f))
    }
}
