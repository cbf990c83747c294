/*
 * Turns raw accelerometer samples into shake events, sustained-shake events, posture changes and
 * calibration peaks. Each sample entering onSensorChanged first updates a low-pass gravity
 * estimate and the UP/DOWN/UNKNOWN posture. It is then averaged over the last three samples, and
 * the size of the change between consecutive averaged samples becomes the linear acceleration used
 * by every later stage. That value feeds, in order, sampling-rate switching, the two
 * sustained-shake windows and the single-shake peak logic, unless calibration mode diverts it to
 * peak capture only. All detection state lives in mutable fields that start, stop, restart and
 * setCalibrationMode reset, so listeners and callbacks should be set before start.
 */
package com.example.shakeflashlight

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.sqrt

/**
 * Registers itself as the accelerometer listener, so sensor callbacks arrive here; it starts in
 * low-power sampling and steps up to one of the high-rate delays only after repeated motion.
 */
class ShakeDetector(private val sensorManager: SensorManager) : SensorEventListener {

    /**
     * Delays in microseconds, tried in array order by switchToHighRateSampling; the index of the
     * one that registered is kept in currentHighRateIndex.
     */
    private val highRateDelaysUs = longArrayOf(30000L, 60000L, 100000L)
    /**
     * Set when every high-rate delay failed; together with lastRegistrationFailTime it suppresses
     * further switch attempts for REGISTRATION_RETRY_INTERVAL_MS.
     */
    private var highRateRegistrationFailed = false
    private var lastRegistrationFailTime = 0L
    private val REGISTRATION_RETRY_INTERVAL_MS = 2000L

    /**
     * onShake fires once per detected shake from triggerShake; onSustainedShake can fire once per
     * active window and once per violent window.
     */
    interface OnShakeListener {
        fun onShake(event: ShakeEvent)
        fun onSustainedShake(event: SustainedShakeEvent)
    }

    private var shakeListener: OnShakeListener? = null
    /**
     * Invoked at most once every 5000 ms while samples keep arriving.
     */
    var onSensorActivity: (() -> Unit)? = null
    /**
     * Invoked after each successful high-rate registration, including a degraded delay.
     */
    var onHighRateSamplingStarted: (() -> Unit)? = null
    /**
     * Invoked only when the resolved posture differs from the previous one.
     */
    var onPostureChanged: ((ShakePosture) -> Unit)? = null

    /** 校准模式：强制高采样，只采集峰值，不触发任何动作 */
    @Volatile
    var calibrationMode: Boolean = false
        private set
    /**
     * Receives the maximum linear acceleration of each finished burst while calibrationMode is on.
     */
    var onCalibrationPeak: ((Float) -> Unit)? = null

    /** 当前各动作阈值，gate 为峰值触发门槛 */
    var thresholds: ShakeThresholds = ShakeCalibration.thresholdsFor(
        ShakeActionLevels.DEFAULT, null, Constants.DEFAULT_SENSITIVITY
    )
    /**
     * Read on every sample, so assigning new thresholds takes effect on the next sensor event
     * without restarting.
     */
    private val baseThreshold: Float get() = thresholds.gate
    var sensitivity: Int = Constants.DEFAULT_SENSITIVITY
        set(value) {
            // Clamped to 1..10, so 15 is stored as 10 and 0 as 1.
            field = value.coerceIn(1, 10)
        }

    fun setOnShakeListener(listener: OnShakeListener) {
        this.shakeListener = listener
    }

    /**
     * 进入/退出校准模式。进入时重置滤波状态并切换到高采样；
     * 退出时若处于高采样则降回低功耗采样。返回状态是否发生变化。
     */
    fun setCalibrationMode(enabled: Boolean): Boolean {
        // Returning false on an unchanged mode keeps repeated calls from resetting filters or
        // re-registering the sensor.
        if (calibrationMode == enabled) return false
        calibrationMode = enabled
        calBurstActive = false
        calBurstMax = 0f
        if (enabled) {
            // Clearing the filters makes the next sample only rebuild the baseline, so the jump
            // between pre-calibration and calibration data is not measured as a peak.
            resetFilterState()
            if (!isHighRateSampling) switchToHighRateSampling()
            AppLogger.i("Sensor", "校准模式开启：强制高采样，仅采集峰值")
        } else {
            if (isHighRateSampling) switchToLowRateSampling()
            AppLogger.i("Sensor", "校准模式退出：恢复常规检测与低功耗采样")
        }
        return true
    }

    /**
     * 校准采集：线性加速度超过 BURST_QUIET_THRESHOLD 时开始一段晃动，
     * 安静持续 BURST_END_QUIET_MS 即判定结束，将整段峰值交给 onCalibrationPeak，然后继续等待下一段。
     */
    private fun updateCalibrationSampling(linearAccel: Float, now: Long) {
        // An idle state opens a burst only on a loud sample; quiet samples while idle are ignored.
        // Example: 5, 8, 2, then a quiet sample 400 ms after the 8 reports a peak of 8.
        if (!calBurstActive) {
            if (linearAccel > BURST_QUIET_THRESHOLD) {
                calBurstActive = true
                calBurstStartTime = now
                calBurstLastTime = now
                calBurstMax = linearAccel
            }
            return
        }
        if (linearAccel > calBurstMax) calBurstMax = linearAccel
        if (linearAccel > BURST_QUIET_THRESHOLD) {
            calBurstLastTime = now
        } else if (now - calBurstLastTime >= BURST_END_QUIET_MS) {
            calBurstActive = false
            val peak = calBurstMax
            calBurstMax = 0f
            AppLogger.d("Sensor", String.format("校准采样完成: peak=%.2f, duration=%dms", peak, now - calBurstStartTime))
            onCalibrationPeak?.invoke(peak)
        }
    }

    fun start() {
        // Start is a no-op while registered, which is why restart calls stop first.
        if (isListening) return

        try {
            // Drops any leftover registration of this listener before a fresh one is made.
            sensorManager.unregisterListener(this)
        } catch (_: Exception) {}

        // Without an accelerometer the method returns with isListening still false.
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: run {
            AppLogger.e("Sensor", "加速度传感器不可用")
            return
        }

        val rates = intArrayOf(
            Constants.SENSOR_LOW_POWER_DELAY_US,
            SensorManager.SENSOR_DELAY_NORMAL
        )
        // Rates are tried in order and the first successful registration wins; a thrown exception
        // moves on to the next rate.
        var registered = false
        for (rate in rates) {
            try {
                registered = sensorManager.registerListener(this, sensor, rate)
                if (registered) {
                    isListening = true
                    isHighRateSampling = false
                    // Setting the motion time here gives the power-down timeout a fresh starting
                    // point.
                    lastMotionTime = System.currentTimeMillis()
                    resetFilterState()
                    AppLogger.i("Sensor", "加速度传感器已注册(低功耗模式), 采样率=${rate}us")
                    break
                }
            } catch (e: Exception) {
                AppLogger.w("Sensor", "注册采样率 ${rate}us 失败: ${e.message}")
            }
        }
        if (!registered) {
            AppLogger.e("Sensor", "所有采样率档位均注册失败，晃动检测不可用")
        }
    }

    fun stop() {
        // Unregisters only when a registration is recorded, so repeated stop calls are harmless.
        if (isListening) {
            sensorManager.unregisterListener(this)
            isListening = false
            isHighRateSampling = false
            AppLogger.d("Sensor", "传感器监听已停止")
        }
    }

    var isListening = false
        private set

    var isHighRateSampling = false
        private set

    /**
     * Set by every sensor event; a caller can clear it with resetDataReceivedFlag and check
     * hasReceivedData later to see whether events are still arriving.
     */
    private var sensorDataReceived = false

    fun hasReceivedData(): Boolean = sensorDataReceived
    fun resetDataReceivedFlag() {
        sensorDataReceived = false
    }

    /**
     * Stop, a full filter reset, and start, in that order; stop is needed because start returns
     * early while listening.
     */
    fun restart() {
        stop()
        hasFilteredBaseline = false
        sensorDataReceived = false
        resetFilterState()
        start()
    }

    /**
     * Clears the moving average, jerk history, gravity estimate, peak history and sustained
     * windows; the next sample only rebuilds the baselines. Posture and single-shake counters are
     * left as they are.
     */
    private fun resetFilterState() {
        filterBufferX.fill(0f)
        filterBufferY.fill(0f)
        filterBufferZ.fill(0f)
        filterIndex = 0
        filterCount = 0
        lastFilteredX = 0f
        lastFilteredY = 0f
        lastFilteredZ = 0f
        hasFilteredBaseline = false
        motionDetectCount = 0
        lastPeakRecord = null
        lastLinearAccel = 0f
        lastLinearAccelTime = 0L
        jerkBuffer.fill(0f)
        jerkBufferIndex = 0
        jerkBufferCount = 0
        hasGravityBaseline = false
        gravityX = 0f
        gravityY = 0f
        gravityZ = 0f
        staticSinceMs = 0L
        lastGravityTime = 0L
        resetSustainTracking()
    }

    private fun resetSustainTracking() {
        activeEpisodeStart = 0L
        lastActiveTime = 0L
        activeEpisodeMaxAccel = 0f
        activeSustainFired = false
        violentEpisodeStart = 0L
        lastViolentTime = 0L
        violentSustainFired = false
    }

    /**
     * A trigger blocks new single-shake peaks for 500 ms; peaks in the same window must be more
     * than 150 ms apart, and a multi-peak window lasts at most 600 ms.
     */
    private val cooldownMs = 500L
    private val minIntervalBetweenShakes = 150L
    private val maxShakeDurationMs = 600L

    companion object {
        /** 活动窗口允许的最大间隙（ms），超过则重新计时 */
        const val SUSTAIN_GAP_TOLERANCE_MS = 400L
        /** 活动窗口持续该时长后触发一次持续晃动事件 */
        const val SUSTAIN_END_RECORDING_MS = 2500L
        /** 猛烈窗口持续该时长后触发一次猛烈持续事件 */
        const val SUSTAIN_EXIT_EMERGENCY_MS = 3000L
        /** 猛烈窗口允许的最大间隙（ms），超过则重新计时 */
        const val SUSTAIN_VIOLENT_GAP_TOLERANCE_MS = 1000L
        /** 活动判定基线 = recordStop 阈值 × 该系数 */
        const val SUSTAIN_ACTIVE_FACTOR = 0.4f
        /** 峰值采集的安静阈值（线性加速度模长，m/s²） */
        const val BURST_QUIET_THRESHOLD = 3.0f
        /** 一段晃动结束判定所需的安静时长（ms） */
        const val BURST_END_QUIET_MS = 400L
        /**
         * Default gravity weight, used when the sample is neither settled nor far from the current
         * estimate.
         */
        const val GRAVITY_FUSION_ALPHA = 0.1f
        /**
         * A sample farther than this from the gravity estimate counts as motion and gets the slow
         * weight.
         */
        const val GRAVITY_MOTION_DEVIATION = 3.5f
        const val GRAVITY_FUSION_ALPHA_IN_MOTION = 0.02f
        const val GRAVITY_FUSION_ALPHA_SETTLED = 0.35f
        /**
         * Quasi-static samples must continue this long before the fast settled weight applies.
         */
        const val STATIC_SETTLE_MS = 200L
        const val MIN_DIRECTION_CHANGE_DEGREES = 45.0f
        /**
         * Uses hysteresis: entering UP or DOWN needs |gz| above 3.0, leaving needs it below 1.5.
         * Example: gz 2.0 keeps UP as UP but leaves UNKNOWN as UNKNOWN, while gz -3.5 flips UP
         * straight to DOWN.
         */
        fun resolvePosture(previous: ShakePosture, gravityZ: Float): ShakePosture = when (previous) {
            ShakePosture.UNKNOWN -> when {
                gravityZ > POSTURE_ENTER_GRAVITY_THRESHOLD -> ShakePosture.UP
                gravityZ < -POSTURE_ENTER_GRAVITY_THRESHOLD -> ShakePosture.DOWN
                else -> ShakePosture.UNKNOWN
            }
            ShakePosture.UP -> when {
                gravityZ < -POSTURE_ENTER_GRAVITY_THRESHOLD -> ShakePosture.DOWN
                gravityZ < POSTURE_EXIT_GRAVITY_THRESHOLD -> ShakePosture.UNKNOWN
                else -> ShakePosture.UP
            }
            ShakePosture.DOWN -> when {
                gravityZ > POSTURE_ENTER_GRAVITY_THRESHOLD -> ShakePosture.UP
                gravityZ > -POSTURE_EXIT_GRAVITY_THRESHOLD -> ShakePosture.UNKNOWN
                else -> ShakePosture.DOWN
            }
        }
        /**
         * Rescales the Z share of the gravity vector to standard gravity, so posture depends on
         * tilt rather than magnitude. Example: (0, 0, 4.9) gives 9.80665, and (6, 0, 6) gives
         * about 6.93. Magnitudes below 1 return 0, which resolves UP or DOWN to UNKNOWN.
         */
        fun normalizedGravityZ(gx: Float, gy: Float, gz: Float): Float {
            val mag = sqrt(gx * gx + gy * gy + gz * gz)
            if (mag < 1f) return 0f
            return gz / mag * STANDARD_GRAVITY
        }
        /**
         * Example: magnitude 9.0 differs from gravity by about 0.81, below 1.2, and jerk 30 is
         * below 45, so the sample counts as quasi-static.
         */
        fun isQuasiStaticSample(magnitude: Float, jerk: Float): Boolean =
            abs(magnitude - STANDARD_GRAVITY) < STATIC_MAGNITUDE_TOLERANCE && jerk < STATIC_JERK_LIMIT
        /**
         * The settled state takes priority, so a settled device converges fastest even when the
         * deviation is large.
         */
        fun gravityAlphaFor(deviation: Float, settled: Boolean): Float = when {
            settled -> GRAVITY_FUSION_ALPHA_SETTLED
            deviation > GRAVITY_MOTION_DEVIATION -> GRAVITY_FUSION_ALPHA_IN_MOTION
            else -> GRAVITY_FUSION_ALPHA
        }
        /**
         * Strictly greater than: a peak exactly equal to the emergency threshold is NORMAL.
         */
        fun strengthFor(peakAccel: Float, emergencyThreshold: Float): ShakeStrength =
            if (peakAccel > emergencyThreshold) ShakeStrength.VIOLENT else ShakeStrength.NORMAL

        /** 高采样下无运动超过该时长则降回低功耗采样 */
        const val POWER_DOWN_TIMEOUT_MS = 30_000L
        const val STANDARD_GRAVITY = 9.80665f
        const val POSTURE_ENTER_GRAVITY_THRESHOLD = 3.0f
        const val POSTURE_EXIT_GRAVITY_THRESHOLD = 1.5f
        const val STATIC_MAGNITUDE_TOLERANCE = 1.2f
        const val STATIC_JERK_LIMIT = 45.0f

        /**
         * 敏感度(1-10 整数) → 阈值，敏感度越高阈值越低（16.0 ~ 5.5）。
         */
        fun thresholdFor(sensitivity: Int): Float {
            val level = sensitivity.coerceIn(1, 10)
            return when {
                level <= 3 -> 16.0f - (level - 1) * 1.5f
                level <= 6 -> 13.0f - (level - 3) * 1.0f
                level <= 8 -> 10.0f - (level - 6) * 1.0f
                else -> 8.0f - (level - 8) * 1.25f
            }
        }
    }

    // === 持续晃动状态（活动窗口 + 猛烈窗口） ===
    private var activeEpisodeStart = 0L      // 活动判定基线首次满足时刻（持续事件计时锚点）
    private var violentEpisodeStart = 0L     // 猛烈晃动窗口首次达标时刻
    private var lastActiveTime = 0L          // 最后一次线性加速度超过活动基线的时刻
    private var activeEpisodeMaxAccel = 0f  // 本次活动窗口内的线性加速度最大值（用于强度分档）
    private var lastViolentTime = 0L         // 上次线性加速度超过 emergency 阈值的时刻
    private var activeSustainFired = false   // 本次活动窗口的回调是否已触发（每窗口一次）
    private var violentSustainFired = false  // 本次猛烈窗口的回调是否已触发（每窗口一次）

    /**
     * lastShakeTime enforces the minimum peak spacing, lastTriggerTime the cooldown, and
     * shakeCount with firstShakeTime define the multi-peak window.
     */
    private var lastShakeTime = 0L
    private var lastTriggerTime = 0L
    private var shakeCount = 0
    private var firstShakeTime = 0L

    /**
     * Previous raw sample, used only for the raw jerk in updateGravity.
     */
    private var prevRawX = 0f
    private var prevRawY = 0f
    private var prevRawZ = 0f

    /**
     * Ring buffers for a three-sample moving average per axis; filterIndex is the next slot and
     * filterCount saturates at 3.
     */
    private val filterBufferX = FloatArray(3)
    private val filterBufferY = FloatArray(3)
    private val filterBufferZ = FloatArray(3)
    private var filterIndex = 0
    private var filterCount = 0

    /**
     * Previous averaged sample; linear acceleration is the magnitude of the change from it.
     */
    private var lastFilteredX = 0f
    private var lastFilteredY = 0f
    private var lastFilteredZ = 0f
    private var hasFilteredBaseline = false

    /**
     * Counts consecutive samples above 70% of the gate; reaching 3 requests high-rate sampling,
     * and any quieter sample resets it to 0.
     */
    private var motionDetectCount = 0
    private val SWITCH_THRESHOLD_COUNT = 3
    private val SWITCH_RATE_THRESHOLD_FACTOR = 0.7f

    private val CONFIDENCE_TRIGGER_THRESHOLD = 0.7f

    /**
     * The direction fields hold the unnormalised delta vector of that peak, which the angle checks
     * compare with the next peak.
     */
    private data class PeakRecord(
        val time: Long,
        val magnitude: Float,
        val dirX: Float,
        val dirY: Float,
        val dirZ: Float
    )
    private var lastPeakRecord: PeakRecord? = null

    /**
     * jerkBuffer is a five-slot ring of recent jerk values filled by updateJerk;
     * lastLinearAccelTime of 0 means no previous sample.
     */
    private var lastLinearAccel = 0f
    private var lastLinearAccelTime = 0L
    private val jerkBuffer = FloatArray(5)
    private var jerkBufferIndex = 0
    private var jerkBufferCount = 0

    private var hasGravityBaseline = false
    private var gravityX = 0f
    private var gravityY = 0f
    private var gravityZ = 0f
    /**
     * Time the current quasi-static run began, or 0 when the last sample was not quasi-static.
     */
    private var staticSinceMs = 0L
    private var lastGravityTime = 0L
    /**
     * Not cleared by resetFilterState, so the posture persists across restarts until new gravity
     * data changes it.
     */
    private var currentPostureState: ShakePosture = ShakePosture.UNKNOWN

    // === 校准采集状态（仅 calibrationMode 专用） ===
    private var calBurstActive = false
    private var calBurstStartTime = 0L
    private var calBurstLastTime = 0L
    private var calBurstMax = 0f

    /**
     * Time of the last sample above the switch level, or of the last trigger; power-down measures
     * idleness from it.
     */
    private var lastMotionTime = 0L
    private var lastWakeLockExtendTime = 0L
    private var sensorDataLogCount = 0
    private var currentHighRateIndex = 0

    override fun onSensorChanged(event: SensorEvent?) {
        event ?: return
        val currentTime = System.currentTimeMillis()
        sensorDataReceived = true

        // Rate-limits the activity callback to once per 5000 ms, however fast samples arrive.
        if (currentTime - lastWakeLockExtendTime > 5000) {
            onSensorActivity?.invoke()
            lastWakeLockExtendTime = currentTime
        }

        val rawX = event.values[0]
        val rawY = event.values[1]
        val rawZ = event.values[2]
        // Gravity and posture are updated from every raw sample, including the first one after a
        // reset and samples in calibration mode.
        updateGravity(rawX, rawY, rawZ, currentTime)
        updatePosture()

        // Logs the first five samples and then every hundredth.
        sensorDataLogCount++
        if (sensorDataLogCount <= 5 || sensorDataLogCount % 100 == 0) {
            AppLogger.d("Sensor", String.format("原始数据: x=%.2f, y=%.2f, z=%.2f, gz=%.2f", rawX, rawY, rawZ, gravityZ))
        }

        filterBufferX[filterIndex] = rawX
        filterBufferY[filterIndex] = rawY
        filterBufferZ[filterIndex] = rawZ
        // The index wraps 0, 1, 2, so after three samples the buffers always hold the three most
        // recent values.
        filterIndex = (filterIndex + 1) % 3
        if (filterCount < 3) filterCount++

        val filteredX: Float
        val filteredY: Float
        val filteredZ: Float
        if (filterCount >= 3) {
            filteredX = (filterBufferX[0] + filterBufferX[1] + filterBufferX[2]) / 3f
            filteredY = (filterBufferY[0] + filterBufferY[1] + filterBufferY[2]) / 3f
            filteredZ = (filterBufferZ[0] + filterBufferZ[1] + filterBufferZ[2]) / 3f
        } else {
            // Before three samples exist, slots 0 to filterCount-1 are the filled ones, because a
            // reset restarts the index at 0; the first sample averages to itself.
            var sumX = 0f; var sumY = 0f; var sumZ = 0f
            for (i in 0 until filterCount) {
                sumX += filterBufferX[i]; sumY += filterBufferY[i]; sumZ += filterBufferZ[i]
            }
            filteredX = sumX / filterCount; filteredY = sumY / filterCount; filteredZ = sumZ / filterCount
        }

        // The first averaged sample after a reset only becomes the baseline; without it, the first
        // delta would be measured against zero and read as a full-gravity jolt.
        if (!hasFilteredBaseline) {
            lastFilteredX = filteredX; lastFilteredY = filteredY; lastFilteredZ = filteredZ
            hasFilteredBaseline = true
            return
        }

        val deltaX = filteredX - lastFilteredX
        val deltaY = filteredY - lastFilteredY
        val deltaZ = filteredZ - lastFilteredZ
        // This is the change between consecutive averaged samples, not gravity-subtracted
        // acceleration. A steady tilt gives 0, and a one-sample step of 9 on an axis gives 3 from
        // the averaging.
        val linearAccel = sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ)
        // Jerk is recorded before the calibration check, so jerk history keeps advancing in
        // calibration mode.
        updateJerk(linearAccel, currentTime)

        lastFilteredX = filteredX
        lastFilteredY = filteredY
        lastFilteredZ = filteredZ

        // 校准模式：只采峰值，跳过采样切换/触发/持续事件逻辑
        if (calibrationMode) {
            // The return skips rate switching and power-down, so high-rate sampling set by
            // setCalibrationMode stays on until calibration ends.
            updateCalibrationSampling(linearAccel, currentTime)
            return
        }

        // Example: with a gate of 10, three consecutive samples above 7 switch to high rate.
        if (isListening && linearAccel > baseThreshold * SWITCH_RATE_THRESHOLD_FACTOR) {
            lastMotionTime = currentTime
            motionDetectCount++
            if (motionDetectCount >= SWITCH_THRESHOLD_COUNT) switchToHighRateSampling()
        } else { motionDetectCount = 0 }

        // Checked on every sample; after 30 s with no sample above the switch level, sampling
        // drops back to low power.
        if (isHighRateSampling && (currentTime - lastMotionTime > POWER_DOWN_TIMEOUT_MS)) {
            switchToLowRateSampling()
        }

        // Sustained tracking runs before the cooldown return, so the windows keep counting through
        // and right after a single-shake trigger.
        updateSustainedShake(linearAccel, currentTime)

        if (currentTime - lastTriggerTime < cooldownMs) return

        if (linearAccel > baseThreshold) {
            // Peaks within 150 ms of the previous accepted peak are ignored without logging and
            // without resetting anything.
            if (currentTime - lastShakeTime > minIntervalBetweenShakes) {
                // A peak counts only if its direction turned enough from the previous peak and its
                // size differs enough; the first peak of a window passes both.
                val directionOk = checkDirectionChange(deltaX, deltaY, deltaZ)
                val amplitudeOk = checkMinAmplitude(linearAccel)
                if (directionOk && amplitudeOk) {
                    if (shakeCount == 0) firstShakeTime = currentTime
                    shakeCount++
                    lastShakeTime = currentTime

                    val currentPeak = PeakRecord(currentTime, linearAccel, deltaX, deltaY, deltaZ)
                    // Example: with a gate of 10, a peak of 13.5 exceeds 13 and triggers at once
                    // without a confidence score.
                    if (linearAccel > baseThreshold * 1.3f) {
                        AppLogger.i("Sensor", String.format("强峰值触发! acceleration=%.2f, threshold=%.2f, directionChange=%.1f°", linearAccel, baseThreshold, getLastDirectionChangeAngle(deltaX, deltaY, deltaZ)))
                        lastPeakRecord = currentPeak
                        triggerShake(linearAccel)
                    } else if (shakeCount >= 2) {
                        if (currentTime - firstShakeTime <= maxShakeDurationMs) {
                            val avgJerk = calculateAverageJerk()
                            // The score uses the previous peak, so lastPeakRecord must be replaced
                            // only after this call.
                            val confidence = calculateConfidence(linearAccel, lastPeakRecord, currentTime, firstShakeTime, deltaX, deltaY, deltaZ, avgJerk)
                            AppLogger.d("Sensor", String.format("置信度评估: confidence=%.2f (阈值=%.2f), peaks=%d, window=%dms, directionChange=%.1f°, avgJerk=%.2f", confidence, CONFIDENCE_TRIGGER_THRESHOLD, shakeCount, currentTime - firstShakeTime, getLastDirectionChangeAngle(deltaX, deltaY, deltaZ), avgJerk))
                            // The peak is stored whether or not it triggers, so the next peak's
                            // angle and amplitude are compared with it.
                            lastPeakRecord = currentPeak
                            if (confidence >= CONFIDENCE_TRIGGER_THRESHOLD) {
                                AppLogger.i("Sensor", String.format("置信度触发! confidence=%.2f, acceleration=%.2f", confidence, linearAccel))
                                triggerShake(linearAccel)
                            }
                        } else { lastPeakRecord = currentPeak }
                    } else { lastPeakRecord = currentPeak }
                } else if (!directionOk || !amplitudeOk) {
                    AppLogger.d("Sensor", String.format("峰值被拒绝: directionChangeOk=%b, minAmplitudeOk=%b, accel=%.2f", directionOk, amplitudeOk, linearAccel))
                }
            }
        }

        // Clearing the count and peak after 600 ms makes the next peak start a fresh window, with
        // no direction or amplitude requirement.
        if (shakeCount > 0 && currentTime - firstShakeTime > maxShakeDurationMs) {
            AppLogger.d("Sensor", String.format("窗口超时重置: elapsed=%dms, maxWindow=%dms, peaks=%d", currentTime - firstShakeTime, maxShakeDurationMs, shakeCount))
            shakeCount = 0; lastPeakRecord = null
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Jerk is the change in linear acceleration per second. Example: a change of 4 over 20 ms
     * gives 200. Samples with the same millisecond timestamp are skipped but still become the
     * previous value.
     */
    private fun updateJerk(currentAccel: Float, currentTime: Long) {
        if (lastLinearAccelTime > 0) {
            val deltaTime = currentTime - lastLinearAccelTime
            if (deltaTime > 0) {
                val jerk = (abs(currentAccel - lastLinearAccel) / deltaTime) * 1000f
                jerkBuffer[jerkBufferIndex] = jerk
                jerkBufferIndex = (jerkBufferIndex + 1) % jerkBuffer.size
                if (jerkBufferCount < jerkBuffer.size) jerkBufferCount++
            }
        }
        lastLinearAccel = currentAccel
        lastLinearAccelTime = currentTime
    }

    /**
     * The average covers only filled slots; slots fill in order from 0, so the first
     * jerkBufferCount entries are the valid ones.
     */
    private fun calculateAverageJerk(): Float {
        if (jerkBufferCount == 0) return 0f
        var sum = 0f
        for (i in 0 until jerkBufferCount) sum += jerkBuffer[i]
        return sum / jerkBufferCount
    }

    // 与上一峰值方向夹角需大于约 45°（cos45° ≈ 0.7071）
    private fun checkDirectionChange(dirX: Float, dirY: Float, dirZ: Float): Boolean {
        val lastPeak = lastPeakRecord ?: return true
        // A near-zero direction vector, for either peak, makes the check fail rather than pass.
        val cosAngle = calculateCosAngleBetweenVectors(lastPeak.dirX, lastPeak.dirY, lastPeak.dirZ, dirX, dirY, dirZ) ?: return false
        return cosAngle < 0.7071f
    }

    /**
     * Returns 0° when either vector is near zero, which gives a direction score of 0 in the
     * confidence calculation.
     */
    private fun calculateAngleBetweenVectors(x1: Float, y1: Float, z1: Float, x2: Float, y2: Float, z2: Float): Float {
        val cosAngle = calculateCosAngleBetweenVectors(x1, y1, z1, x2, y2, z2) ?: return 0f
        return Math.toDegrees(acos(cosAngle).toDouble()).toFloat()
    }

    private fun calculateCosAngleBetweenVectors(x1: Float, y1: Float, z1: Float, x2: Float, y2: Float, z2: Float): Float? {
        val dotProduct = x1 * x2 + y1 * y2 + z1 * z2
        val mag1 = sqrt(x1 * x1 + y1 * y1 + z1 * z1)
        val mag2 = sqrt(x2 * x2 + y2 * y2 + z2 * z2)
        // Vectors shorter than 0.001 have no usable direction; returning null avoids dividing by
        // almost zero.
        if (mag1 < 0.001f || mag2 < 0.001f) return null
        // Clamping keeps acos from returning NaN when rounding pushes the ratio just past ±1.
        return (dotProduct / (mag1 * mag2)).coerceIn(-1f, 1f)
    }

    private fun getLastDirectionChangeAngle(currentDirX: Float, currentDirY: Float, currentDirZ: Float): Float {
        val lastPeak = lastPeakRecord ?: return 0f
        return calculateAngleBetweenVectors(lastPeak.dirX, lastPeak.dirY, lastPeak.dirZ, currentDirX, currentDirY, currentDirZ)
    }

    private fun checkMinAmplitude(currentAccel: Float): Boolean {
        val lastPeak = lastPeakRecord ?: return true
        // Example: with a gate of 10, a peak of 11 after a stored peak of 12 differs by 1, not
        // more than 2, and is rejected.
        return abs(currentAccel - lastPeak.magnitude) > baseThreshold * 0.2f
    }

    /**
     * A weighted sum with a maximum of 1.0. Example: gate 10, peak 12, angle 90°, 300 ms since the
     * first peak and average jerk 30 give about 0.667, 1, 0.75 and 0.5, for 0.233 + 0.3 + 0.15 +
     * 0.075 ≈ 0.76, which triggers at 0.7.
     */
    private fun calculateConfidence(currentAccel: Float, lastPeak: PeakRecord?, currentTime: Long, firstShakeTime: Long, currentDirX: Float, currentDirY: Float, currentDirZ: Float, avgJerk: Float): Float {
        val intensityScore = ((currentAccel / baseThreshold - 1f) / 0.3f).coerceIn(0f, 1f)
        val directionScore = if (lastPeak != null) (calculateAngleBetweenVectors(lastPeak.dirX, lastPeak.dirY, lastPeak.dirZ, currentDirX, currentDirY, currentDirZ) / 45f).coerceIn(0f, 1f) else 0.5f
        val timeSinceFirstPeak = currentTime - firstShakeTime
        // Within the window this score falls linearly from 1 at the first peak to 0.5 at 600 ms.
        val timeScore = if (timeSinceFirstPeak <= maxShakeDurationMs) (1f - (timeSinceFirstPeak.toFloat() / maxShakeDurationMs) * 0.5f) else 0f
        val jerkScore = ((avgJerk - 10f) / 40f).coerceIn(0f, 1f)
        return intensityScore * 0.35f + directionScore * 0.3f + timeScore * 0.2f + jerkScore * 0.15f
    }

    private fun switchToHighRateSampling() {
        // Already at high rate: nothing changes, so repeated motion does not re-register.
        if (isHighRateSampling) return
        val now = System.currentTimeMillis()
        // Within 2000 ms of a complete failure, requests are ignored without touching the
        // registration.
        if (highRateRegistrationFailed && now - lastRegistrationFailTime < REGISTRATION_RETRY_INTERVAL_MS) return
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        // The old registration is removed before trying new delays, so a failure here leaves only
        // the fallback below to restore sampling.
        sensorManager.unregisterListener(this)
        for (i in highRateDelaysUs.indices) {
            val rate = highRateDelaysUs[i]
            val registered = try { sensorManager.registerListener(this, sensor, rate.toInt()) } catch (e: Exception) { AppLogger.w("Sensor", "注册采样率 ${rate}us 异常: ${e.message}"); false }
            // Success clears the failure state and the motion counter, so the switch fires only
            // once per motion run.
            if (registered) {
                currentHighRateIndex = i; isHighRateSampling = true; isListening = true
                lastRegistrationFailTime = 0L; highRateRegistrationFailed = false; motionDetectCount = 0
                if (i == 0) AppLogger.d("Sensor", "切换到高采样率模式 (${rate}us)") else AppLogger.w("Sensor", "高采样率以降级模式运行 (${rate}us, 降级等级=$i)")
                onHighRateSamplingStarted?.invoke()
                return
            } else AppLogger.w("Sensor", "采样率 ${rate}us 注册失败，尝试下一档")
        }
        // Every high-rate delay failed: the time is recorded for the retry interval and low-power
        // sampling is attempted.
        lastRegistrationFailTime = now; highRateRegistrationFailed = true
        AppLogger.e("Sensor", "所有采样率档位均注册失败，${REGISTRATION_RETRY_INTERVAL_MS}ms 内不再尝试切换高采样率")
        try {
            val fallbackSuccess = sensorManager.registerListener(this, sensor, Constants.SENSOR_LOW_POWER_DELAY_US)
            // If the fallback fails too, isListening becomes false and no detection happens until
            // something calls start or restart again.
            if (fallbackSuccess) { isHighRateSampling = false; isListening = true; AppLogger.i("Sensor", "已回退到低功耗采样模式 (100000us)") } else { isListening = false; isHighRateSampling = false; AppLogger.e("Sensor", "低功耗回退注册也失败，晃动检测已停止，等待心跳机制恢复") }
        } catch (e: Exception) { isListening = false; isHighRateSampling = false; AppLogger.w("Sensor", "低功耗回退注册异常: ${e.message}") }
    }

    /**
     * Flags and counters change only on successful re-registration; on failure isHighRateSampling
     * stays true, so the timeout check will try again on the next sample if events still arrive.
     */
    private fun switchToLowRateSampling() {
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        try {
            sensorManager.unregisterListener(this)
            val success = sensorManager.registerListener(this, sensor, Constants.SENSOR_LOW_POWER_DELAY_US)
            if (success) { isHighRateSampling = false; highRateRegistrationFailed = false; lastRegistrationFailTime = 0L; motionDetectCount = 0; AppLogger.i("Sensor", "空闲超过${POWER_DOWN_TIMEOUT_MS}ms，已降回低功耗采样 (100000us)") } else AppLogger.w("Sensor", "降回低功耗采样注册失败，等待心跳机制恢复")
        } catch (e: Exception) { AppLogger.w("Sensor", "降回低功耗采样失败: ${e.message}") }
    }

    // 自适应低通融合估计重力：静置稳定后加快收敛，运动偏差大时减慢
    private fun updateGravity(rawX: Float, rawY: Float, rawZ: Float, currentTime: Long) {
        // The first sample becomes the gravity estimate directly; later samples blend into it.
        if (!hasGravityBaseline) {
            gravityX = rawX; gravityY = rawY; gravityZ = rawZ
            prevRawX = rawX; prevRawY = rawY; prevRawZ = rawZ
            lastGravityTime = currentTime; staticSinceMs = 0L; hasGravityBaseline = true
            return
        }
        // The gap is at least 1 ms, so two samples with the same timestamp cannot divide by zero.
        val dtMs = (currentTime - lastGravityTime).coerceAtLeast(1L)
        val jx = rawX - prevRawX; val jy = rawY - prevRawY; val jz = rawZ - prevRawZ
        // Raw jerk per second, for example a change of 0.5 over 20 ms gives 25; it only decides
        // whether the sample is quasi-static.
        val jerk = sqrt(jx * jx + jy * jy + jz * jz) * 1000f / dtMs
        val magnitude = sqrt(rawX * rawX + rawY * rawY + rawZ * rawZ)
        if (isQuasiStaticSample(magnitude, jerk)) {
            if (staticSinceMs == 0L) staticSinceMs = currentTime
        } else staticSinceMs = 0L
        // Example: quasi-static samples from t = 1000 make the estimate settled from t = 1200
        // onwards; one non-static sample restarts the count.
        val settled = staticSinceMs != 0L && currentTime - staticSinceMs >= STATIC_SETTLE_MS
        prevRawX = rawX; prevRawY = rawY; prevRawZ = rawZ; lastGravityTime = currentTime
        val dx = rawX - gravityX; val dy = rawY - gravityY; val dz = rawZ - gravityZ
        val deviation = sqrt(dx * dx + dy * dy + dz * dz)
        val alpha = gravityAlphaFor(deviation, settled)
        // Exponential blend: with alpha 0.1, an estimate of 9.0 and a raw value of 10.0 move to
        // 9.1.
        gravityX = gravityX * (1f - alpha) + rawX * alpha
        gravityY = gravityY * (1f - alpha) + rawY * alpha
        gravityZ = gravityZ * (1f - alpha) + rawZ * alpha
    }

    private fun updatePosture() {
        val normalizedGz = normalizedGravityZ(gravityX, gravityY, gravityZ)
        // updateGravity runs first in onSensorChanged and sets the baseline, so the resolve branch
        // is the one taken there.
        val next = if (hasGravityBaseline) {
            resolvePosture(currentPostureState, normalizedGz)
        } else ShakePosture.UNKNOWN
        if (next != currentPostureState) {
            AppLogger.d("Sensor", String.format("姿态切换: %s -> %s (归一化重力 Z=%.2f)", currentPostureState, next, normalizedGz))
            currentPostureState = next
            onPostureChanged?.invoke(next)
        }
    }

    private fun currentPosture(): ShakePosture = currentPostureState

    // 清除持续晃动窗口的计时与触发状态
    fun resetSustainedTimers() {
        activeEpisodeStart = 0L
        activeEpisodeMaxAccel = 0f
        activeSustainFired = false
        violentEpisodeStart = 0L
        violentSustainFired = false
    }

    // 持续晃动判定（两个独立窗口，各自计时与清零）：
    //   活动窗口：线性加速度 > thresholds.recordStop × SUSTAIN_ACTIVE_FACTOR，
    //       持续满 SUSTAIN_END_RECORDING_MS 触发一次回调（按窗口内最大加速度分档）
    //   猛烈窗口：线性加速度 > thresholds.emergency，
    //       持续满 SUSTAIN_EXIT_EMERGENCY_MS 触发一次 VIOLENT 回调
    private fun updateSustainedShake(linearAccel: Float, currentTime: Long) {
        // 活动窗口：间隙超过 SUSTAIN_GAP_TOLERANCE_MS 则重新计时
        val baseline = thresholds.recordStop * SUSTAIN_ACTIVE_FACTOR
        // Example: recordStop 10 gives a baseline of 4; a sample above 4 arriving more than 400 ms
        // after the last active sample starts a new window with a fresh maximum.
        if (linearAccel > baseline) {
            if (activeEpisodeStart == 0L || currentTime - lastActiveTime > SUSTAIN_GAP_TOLERANCE_MS) {
                activeEpisodeStart = currentTime
                activeEpisodeMaxAccel = 0f
                activeSustainFired = false
            }
            lastActiveTime = currentTime
            if (linearAccel > activeEpisodeMaxAccel) activeEpisodeMaxAccel = linearAccel
            // Fires exactly once per window, at the first active sample at least 2500 ms after the
            // window began; strength comes from the window's maximum so far.
            if (!activeSustainFired && currentTime - activeEpisodeStart >= SUSTAIN_END_RECORDING_MS) {
                activeSustainFired = true
                val duration = currentTime - activeEpisodeStart
                val strength = strengthFor(activeEpisodeMaxAccel, thresholds.emergency)
                AppLogger.i("Sensor", "持续摇晃达标: duration=${duration}ms, strength=$strength")
                shakeListener?.onSustainedShake(SustainedShakeEvent(currentTime, duration, strength, currentPosture()))
            }
        } else if (activeEpisodeStart != 0L && currentTime - lastActiveTime > SUSTAIN_GAP_TOLERANCE_MS) {
            // The window ends only when a quiet sample arrives more than 400 ms after the last
            // active one; quiet samples inside the gap keep it open.
            activeEpisodeStart = 0L
            activeSustainFired = false
        }

        // 猛烈窗口：间隙超过 SUSTAIN_VIOLENT_GAP_TOLERANCE_MS 则重新计时
        if (linearAccel > thresholds.emergency) {
            // The violent window uses its own 1000 ms gap tolerance, so it can survive pauses that
            // end the active window.
            if (violentEpisodeStart == 0L || currentTime - lastViolentTime > SUSTAIN_VIOLENT_GAP_TOLERANCE_MS) {
                violentEpisodeStart = currentTime
                violentSustainFired = false
            }
            lastViolentTime = currentTime
            // Fires once per violent window, after 3000 ms, always with VIOLENT strength,
            // independently of the active window.
            if (!violentSustainFired && currentTime - violentEpisodeStart >= SUSTAIN_EXIT_EMERGENCY_MS) {
                violentSustainFired = true
                val duration = currentTime - violentEpisodeStart
                AppLogger.i("Sensor", "持续猛烈摇晃达标: duration=${duration}ms")
                shakeListener?.onSustainedShake(SustainedShakeEvent(currentTime, duration, ShakeStrength.VIOLENT, currentPosture()))
            }
        } else if (violentEpisodeStart != 0L && currentTime - lastViolentTime > SUSTAIN_VIOLENT_GAP_TOLERANCE_MS) {
            violentEpisodeStart = 0L
            violentSustainFired = false
        }
    }

    private fun triggerShake(peakAccel: Float) {
        // Starts the 500 ms cooldown and resets the power-down timeout.
        lastTriggerTime = System.currentTimeMillis()
        lastMotionTime = lastTriggerTime
        // Clears the peak window so the next shake must build its own peaks from scratch.
        shakeCount = 0; lastShakeTime = 0; firstShakeTime = 0; lastPeakRecord = null
        motionDetectCount = 0
        lastLinearAccel = 0f; lastLinearAccelTime = 0L
        // Jerk history is cleared so the next confidence score reflects only motion after this
        // trigger.
        jerkBuffer.fill(0f); jerkBufferIndex = 0; jerkBufferCount = 0
        // Strength compares this single peak with the emergency threshold, and posture is the
        // state current at trigger time.
        val event = ShakeEvent(lastTriggerTime, strengthFor(peakAccel, thresholds.emergency), peakAccel, currentPosture())
        AppLogger.i("Sensor", "摇晃触发: peak=$peakAccel, strength=${event.strength}, posture=${event.posture}, 阈值[灯=${thresholds.flashlight}, 录起=${thresholds.recordStart}, 录停=${thresholds.recordStop}, 紧急=${thresholds.emergency}]")
        shakeListener?.onShake(event)
    }
}
