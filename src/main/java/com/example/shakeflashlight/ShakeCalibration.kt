package com.example.shakeflashlight

import com.google.gson.Gson
import kotlin.math.max

/**
 * All calibration-table math as pure functions.
 *
 * The in-memory TABLE is an 11-entry FloatArray indexed by the level 0..10.
 * The stored SETTING is smaller: 5 ANCHOR values (one per level in
 * [ANCHOR_LEVELS]); the levels in between are derived from them.
 */
object ShakeCalibration {

    /** Number of table entries (levels 0..10 inclusive). */
    const val LEVEL_COUNT = 11

    /**
     * Levels that carry a stored calibrated baseline. Levels 0 and 1 copy the
     * level-2 anchor; the odd levels 3, 5, 7 and 9 are the midpoints of their
     * neighbours.
     */
    val ANCHOR_LEVELS: IntArray = intArrayOf(2, 4, 6, 8, 10)
    /** Threshold floor & ceiling. */
    const val MIN_THRESHOLD = 3f
    const val MAX_THRESHOLD = 40f
    /** Minimum step between consecutive entries (keeps the curve strictly rising). */
    const val MIN_STEP = 0.2f

    private val gson = Gson()
    /**
     * Every field is optional, so one class reads both the anchors schema and the legacy table
     * schema.
     */
    data class CalibrationData(
        val anchors: List<Float?>? = null,
        val table: List<Float?>? = null,
        val calibratedAt: Long = 0L,
    )

    /**
     * Default (no-calibration) baseline for a level; levels below 1 use level 1's value.
     */
    fun defaultBaseForLevel(level: Int): Float {
        val l = level.coerceIn(1, 10)
        // Example: level 1 gives 8.32 and level 10 gives 8.32 + 9 × 1.32 = 20.2; level 0 or below
        // gives 8.32, above 10 gives 20.2.
        return 8.32f + (l - 1) * 1.32f
    }

    /** Stored (calibrated) value if present, else the default, for [level] 0..10. */
    fun baseForLevel(level: Int, table: FloatArray?): Float {
        val l = level.coerceIn(0, 10)
        // A table of any size other than LEVEL_COUNT is ignored. The level is clamped first, so an
        // out-of-range level never indexes past the array.
        return if (table != null && table.size == LEVEL_COUNT) table[l] else defaultBaseForLevel(l)
    }

    /**
     * Device sensitivity trim relative to slider position 5 (5 = 1.0),
     * reusing the threshold-slider curve as a multiplicative factor so it
     * composes with any base.
     */
    fun trimFactor(sensitivitySlider: Int): Float =
        ShakeDetector.thresholdFor(sensitivitySlider) /
            ShakeDetector.thresholdFor(5)

    /**
     * The single threshold for (level, sensitivity): baseline × trim, clamped to
     * [MIN_THRESHOLD]..[MAX_THRESHOLD]. At sensitivity=5 the baseline is unchanged.
     */
    fun finalThreshold(level: Int, table: FloatArray?, sensitivitySlider: Int): Float =
        (baseForLevel(level, table) * trimFactor(sensitivitySlider))
            .coerceIn(MIN_THRESHOLD, MAX_THRESHOLD)

    /** All four action thresholds for the saved levels + table + sensitivity. */
    fun thresholdsFor(levels: ShakeActionLevels, table: FloatArray?, sensitivitySlider: Int): ShakeThresholds =
        ShakeThresholds(
            flashlight = finalThreshold(levels.flashlight, table, sensitivitySlider),
            recordStart = finalThreshold(levels.recordStart, table, sensitivitySlider),
            recordStop = finalThreshold(levels.recordStop, table, sensitivitySlider),
            emergency = finalThreshold(levels.emergency, table, sensitivitySlider),
        )

    /**
     * Expand the 5 anchors into the full LEVEL_COUNT table: clamped, spread by
     * MIN_STEP, then the in-between levels filled and the result made monotonic.
     * Returns null when the list has the wrong size or holds no valid anchor.
     */
    fun buildTableFromAnchors(anchors: List<Float?>?): FloatArray? {
        if (anchors == null || anchors.size != ANCHOR_LEVELS.size) return null
        // Missing or invalid anchors fall back to the default baseline so the other anchors survive.
        var hasValid = false
        // The index pairs each value with ANCHOR_LEVELS[i]; the size check above keeps that in
        // range.
        val resolved = anchors.mapIndexed { i, v ->
            if (v == null || v.isInfinite() || v.isNaN() || v <= 0f) {
                defaultBaseForLevel(ANCHOR_LEVELS[i])
            } else {
                hasValid = true
                v
            }
        }
        // Abort only when no anchor was valid.
        if (!hasValid) return null
        // Spread MIN_STEP from the first anchor forward: a low anchor never drags
        // earlier anchors down, only the later ones climb.
        val anchorMono = FloatArray(resolved.size)
        // Starting at 0 means the first anchor is only clamped, since 0 + MIN_STEP is below the
        // floor.
        var prev = 0f
        for (i in resolved.indices) {
            val v = resolved[i].coerceIn(MIN_THRESHOLD, MAX_THRESHOLD)
            // Clamping after the step means anchors at the ceiling can be equal, for example 40
            // and 40.
            prev = max(v, prev + MIN_STEP).coerceIn(MIN_THRESHOLD, MAX_THRESHOLD)
            anchorMono[i] = prev
        }
        val table = FloatArray(LEVEL_COUNT)
        for (i in ANCHOR_LEVELS.indices) table[ANCHOR_LEVELS[i]] = anchorMono[i]
        // Levels 0 and 1 copy the level-2 anchor.
        table[1] = table[2]
        table[0] = table[1]
        // Odd levels are the midpoints of their anchored neighbours.
        for (level in intArrayOf(3, 5, 7, 9)) {
            // Example: level 2 = 10 and level 4 = 12 give level 3 = 11.
            table[level] = (table[level - 1] + table[level + 1]) / 2f
        }
        // This pass is needed because the midpoint of anchors 10 and 10.2 is 10.1, only 0.1 above
        // level 2. It lifts level 3 to 10.2 and level 4 to 10.4.
        return enforceMonotonic(table)
    }

    /**
     * Clamp every entry and make the table non-decreasing over levels 0..2 and
     * rising by at least MIN_STEP from level 3 on. Null for a wrong-sized table
     * or one holding a non-finite value.
     */
    fun enforceMonotonic(table: FloatArray?): FloatArray? {
        if (table == null || table.size != LEVEL_COUNT) return null
        if (table.any { it.isInfinite() || it.isNaN() }) return null
        val out = FloatArray(LEVEL_COUNT)
        out[0] = table[0].coerceIn(MIN_THRESHOLD, MAX_THRESHOLD)
        var prev = out[0]
        for (i in 1 until LEVEL_COUNT) {
            val clamped = table[i].coerceIn(MIN_THRESHOLD, MAX_THRESHOLD)
            // Levels 0 to 2 may stay equal because they are copies; the MIN_STEP rise applies only
            // from level 3.
            prev = if (i >= 3) {
                max(clamped, prev + MIN_STEP).coerceIn(MIN_THRESHOLD, MAX_THRESHOLD)
            } else {
                max(clamped, prev)
            }
            out[i] = prev
        }
        return out
    }

    /**
     * Serialize the 5 anchors with when they were calibrated.
     * Nulls are written as JSON nulls.
     */
    fun toJson(anchors: List<Float?>, calibratedAt: Long): String =
        gson.toJson(CalibrationData(anchors = anchors, calibratedAt = calibratedAt))

    /**
     * The 5 anchor slots, invalid values as nulls. `anchors` is checked first so
     * the current schema wins over a legacy `table`; from a fully valid legacy
     * `table` the values at [ANCHOR_LEVELS] are taken. Unreadable JSON → null.
     */
    fun anchorsFrom(json: String?): List<Float?>? {
        if (json.isNullOrBlank()) return null
        return try {
            // Gson returns null for the JSON literal null.
            val data = gson.fromJson(json, CalibrationData::class.java) ?: return null
            when {
                // A wrong-sized anchors list falls through to the legacy table check.
                data.anchors != null && data.anchors.size == ANCHOR_LEVELS.size ->
                    data.anchors.map { v -> v?.takeUnless { it.isInfinite() || it.isNaN() || it <= 0f } }
                // Legacy 0..10 table: read the anchors from their levels.
                data.table != null && data.table.size == LEVEL_COUNT ->
                    if (data.table.all { it != null && !it.isInfinite() && !it.isNaN() && it > 0f })
                        // These entries are non-null because all() passed above.
                        ANCHOR_LEVELS.map { data.table[it] } else null
                else -> null
            }
        } catch (_: Exception) {
            // Malformed JSON is treated as no calibration.
            null
        }
    }

    /** The full 0..10 table built from the stored anchors, or null when unreadable. */
    fun fromJson(json: String?): FloatArray? =
        anchorsFrom(json)?.let { buildTableFromAnchors(it) }

    /** The epoch-millis the stored anchors were calibrated, or 0L when
     *  missing or unreadable. */
    fun calibratedAtFrom(json: String?): Long {
        if (json.isNullOrBlank()) return 0L
        return try {
            gson.fromJson(json, CalibrationData::class.java)?.calibratedAt ?: 0L
        } catch (_: Exception) {
            0L
        }
    }
}
