/*
 * Runs a foreground service that turns shake events from a ShakeDetector into torch toggles, audio
 * recording and an emergency mode, tracked by a three-state gesture machine. onStartCommand wires
 * the detector callbacks, the torch callback and the RecordingService stop and fail hooks once per
 * instance, guarded by isInitialized; those RecordingService hooks bring the machine back to IDLE.
 * A main-thread Handler drives a 5 s sensor heartbeat that re-registers a silent sensor and renews
 * or drops a partial wake lock. The same Handler also runs a periodic log upload, a one-off sensor
 * warm-up check and a bounded camera availability retry. Companion state (runningInstance,
 * isInstanceRunning, lastPosture, postureListener) lets other components change sensitivity, run
 * calibration or observe posture while an instance lives, and onDestroy clears it and schedules a
 * restart if prefs still mark the service enabled.
 */
package com.example.shakeflashlight

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.SensorManager
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.NotificationCompat

/**
 * Shared by startForeground and refreshNotification, so each later notify call replaces the
 * foreground notification in place instead of posting a second one.
 */
internal const val FOREGROUND_NOTIFICATION_ID = 1001

/**
 * 前台服务 - 统一编排手电筒、录音、传感器
 *
 * 手势状态机（Idle / Recording / Emergency）:
 * - Idle:
 *   - 普通短摇 → 切换手电筒
 *   - DOWN 短摇二次确认 → 开始录音
 *   - 峰值达到紧急阈值 → 进入紧急模式，打开手电筒并立即录音
 *   - 持续摇晃 → 忽略
 * - Recording:
 *   - 普通短摇 → 切换手电筒
 *   - DOWN 短摇 → 忽略
 *   - 峰值达到紧急阈值 → 进入紧急模式
 *   - 持续猛烈摇晃 → 升级为紧急模式
 *   - 其它持续摇晃 → 停止录音
 * - Emergency:
 *   - 持续猛烈摇晃(>=3s) → 停止录音并退出紧急模式
 *   - 所有短摇/持续非猛烈摇晃 → 忽略
 */
class FlashlightService : Service() {

    /**
     * Process-wide state that lets callers reach the live service without binding. runningInstance
     * is set in onCreate and nulled in onDestroy, so each forwarding function below does nothing
     * when no instance exists.
     */
    companion object {
        /**
         * Endpoints of the linear mapping in vibrationDurationFor and vibrationAmplitudeFor:
         * sensitivity 10 uses the HIGH values and sensitivity 1 the LOW values. 255 is the largest
         * amplitude VibrationEffect accepts.
         */
        private const val VIBRATE_AMPLITUDE_HIGH = 255
        private const val VIBRATE_AMPLITUDE_LOW = 80
        private const val VIBRATE_DURATION_HIGH_MS = 60L
        private const val VIBRATE_DURATION_LOW_MS = 300L

        // 使用 @Volatile 确保多线程可见性
        @Volatile
        private var isInstanceRunning = false
        /**
         * Single listener slot: each setPostureListener call replaces the previous listener, and
         * null unsubscribes.
         */
        @Volatile
        private var postureListener: ((ShakePosture) -> Unit)? = null
        @Volatile
        private var runningInstance: FlashlightService? = null

        // 朝向回调统一投递到主线程
        private val postureHandler = Handler(Looper.getMainLooper())
        /**
         * Latest posture reported by the detector. It is replayed to a newly set listener and
         * reset to UNKNOWN in onDestroy.
         */
        @Volatile
        private var lastPosture: ShakePosture = ShakePosture.UNKNOWN

        /**
         * Reports the flag set in onCreate and cleared in onDestroy; isRunning below returns the
         * same value.
         */
        fun isInstanceRunning(): Boolean = isInstanceRunning

        /**
         * Forwards to the live instance, which also recomputes the per-action thresholds. With no
         * instance the value is dropped here, and a later start reads prefs.sensitivity instead.
         */
        fun updateSensitivity(sensitivity: Int) {
            runningInstance?.applySensitivity(sensitivity)
        }

        /**
         * applyShakeConfig reads levels, calibration and sensitivity only from prefs, so callers
         * must store new values there before calling this.
         */
        fun updateShakeConfig() {
            runningInstance?.applyShakeConfig()
        }

        // 开始校准采样模式。onPeak 回调来自传感器线程。
        // 服务尚未运行时返回 false
        fun startCalibration(onPeak: (Float) -> Unit): Boolean {
            // The peak callback is attached before calibration mode is switched on, so peaks
            // reported right after the switch already have a receiver. The result is whatever
            // setCalibrationMode(true) reports.
            val instance = runningInstance ?: return false
            instance.shakeDetector.onCalibrationPeak = onPeak
            return instance.shakeDetector.setCalibrationMode(true)
        }

        fun stopCalibration() {
            // The callback is cleared before calibration mode is left. With no running instance
            // there is nothing to stop, so the call does nothing.
            val instance = runningInstance ?: return
            instance.shakeDetector.onCalibrationPeak = null
            instance.shakeDetector.setCalibrationMode(false)
        }

        /**
         * Replays lastPosture to the new listener on the main thread. The identity check inside
         * the posted block skips the replay if another setPostureListener call replaced this
         * listener before the message ran.
         */
        fun setPostureListener(listener: ((ShakePosture) -> Unit)?) {
            postureListener = listener
            if (listener != null) {
                val posture = lastPosture
                postureHandler.post {
                    if (postureListener === listener) {
                        listener(posture)
                    }
                }
            }
        }

        fun getLastPosture(): ShakePosture = lastPosture

        /**
         * Always asks for a foreground start, which obliges the service to call startForeground
         * soon after. onStartCommand does that before any other setup.
         */
        fun startService(context: Context) {
            val intent = Intent(context, FlashlightService::class.java)
            try {
                context.startForegroundService(intent)
            } catch (e: Exception) {
                // The type is matched by simple class name and only on Android 12 (API 31) or
                // later. Any other exception, on any version, falls through to the plain
                // startService retry below.
                val isForegroundStartBlocked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        e.javaClass.simpleName == "ForegroundServiceStartNotAllowedException"
                // Android 12+ 后台禁止启动前台服务时不再兜底，其它失败改用 startService 兜底
                AppLogger.w("Service", "启动前台服务受限(${e.javaClass.simpleName}: ${e.message})" +
                        if (isForegroundStartBlocked) "，后台触发需等到前台时机重试" else "")
                if (!isForegroundStartBlocked) {
                    // The fallback has its own try, so a second refusal is logged instead of being
                    // thrown to the caller.
                    try {
                        context.startService(intent)
                    } catch (e2: Exception) {
                        AppLogger.e("Service", "兜底启动服务失败: ${e2.message}")
                    }
                }
            }
        }

        /**
         * Stops the service without touching prefs.isServiceEnabled, so onDestroy still schedules
         * a restart when that flag is true. The notification's stop action clears the flag first
         * instead.
         */
        fun stopService(context: Context) {
            val intent = Intent(context, FlashlightService::class.java)
            context.stopService(intent)
        }

        fun isRunning(): Boolean = isInstanceRunning
    }

    /**
     * Set just before the service itself changes the torch, and cleared by the next torch
     * callback. This lets the callback tell the service's own changes from changes made outside
     * it.
     */
    @Volatile
    private var isInternalToggle = false

    private val flashlightController by lazy { FlashlightController.getInstance(this) }
    /**
     * Created lazily on first access. The detector's callbacks, listener and thresholds are
     * installed only in onStartCommand.
     */
    private val shakeDetector by lazy { ShakeDetector(getSystemService(Context.SENSOR_SERVICE) as SensorManager) }
    private val vibrator by lazy { getSystemService(Context.VIBRATOR_SERVICE) as Vibrator }
    private val powerManager by lazy { getSystemService(Context.POWER_SERVICE) as PowerManager }
    /**
     * Assigned in onCreate, which runs before onStartCommand, onDestroy and every other reader.
     */
    private lateinit var prefs: PrefsHelper

    /**
     * Main-thread handler for the heartbeat, log upload, warm-up and camera retry runnables.
     * onDestroy empties it with removeCallbacksAndMessages(null).
     */
    private val handler = Handler(Looper.getMainLooper())
    // PARTIAL_WAKE_LOCK 保持 CPU 运行，防止锁屏后传感器停止上报
    private var wakeLock: PowerManager.WakeLock? = null

    // 防抖间隔配置
    private val LOCK_DURATION_MS = 2000L

    // 传感器心跳检查间隔
    private val SENSOR_HEARTBEAT_INTERVAL_MS = 5000L

    // 超过 10s 无传感器数据视为超时
    private val SENSOR_TIMEOUT_MS = 10_000L

    // WakeLock 超时时间（10分钟），防止永久阻止休眠
    private val WAKE_LOCK_TIMEOUT_MS = 600_000L

    // 续期间隔（4分钟，在10分钟超时前续期）
    private val IDLE_EXTEND_INTERVAL_MS = 240_000L

    // 非高采样状态下无传感器数据超过此时间则释放 WakeLock 节能
    private val IDLE_RELEASE_TIMEOUT_MS = 30_000L

    // 传感器上次活动时间（用于续期决策和心跳超时检测）
    private var lastSensorDataTime = 0L
    /**
     * Advanced only on idle renewals. After a stretch of high-rate sampling, the first idle
     * heartbeat therefore renews at once if 4 minutes have passed since this stamp.
     */
    private var lastIdleExtendTime = 0L  // 上次静止续期时间
    /**
     * Time of the last accepted short shake that toggled the torch or counted toward the
     * down-shake confirmation. onShake drops any shake less than LOCK_DURATION_MS (2 s) after it,
     * in every gesture state.
     */
    private var lastToggleTime = 0L
    /**
     * Set in onCreate and used only for the running time logged in onDestroy.
     */
    private var serviceStartTime = 0L  // 服务启动时间，用于计算运行时长

    // 电池优化警告通知防重复，传感器恢复或服务销毁时重置
    private var batteryOptimizationWarningShown = false

    // 心跳诊断计数器，每分钟记录一次正常状态摘要
    private var heartbeatTick = 0L

    // 手势状态机
    private enum class GestureState {
        /**
         * IDLE is the start state and the target of every recording stop or failure. RECORDING and
         * EMERGENCY are entered when recording starts or is marked emergency, or are restored by
         * syncGestureStateFromRecording.
         */
        IDLE,
        RECORDING,
        EMERGENCY
    }

    // 分级动作阈值快照
    private var shakeThresholds: ShakeThresholds =
        ShakeCalibration.thresholdsFor(ShakeActionLevels.DEFAULT, null, Constants.DEFAULT_SENSITIVITY)

    /**
     * Volatile because it is written from detector and RecordingService callbacks as well as from
     * onStartCommand, and read whenever the notification is built.
     */
    @Volatile
    private var gestureState = GestureState.IDLE

    /**
     * Once true, later onStartCommand calls only re-post the foreground notification. The flag
     * belongs to one instance, so a recreated service repeats the whole setup.
     */
    @Volatile
    private var isInitialized = false // 防止 onStartCommand 重复执行注册

    // 朝下短摇二次确认窗口，第二次朝下短摇必须在窗口内确认
    private val DOWN_CONFIRM_WINDOW_MS = 5_000L
    // 紧急模式退出后的短摇冷却，避免同一次猛摇的尾波立即把手电筒重新点亮
    private val EMERGENCY_EXIT_COOLDOWN_MS = 3_000L
    /**
     * Time of the first unconfirmed downward short shake, or 0 when there is none. It is cleared
     * on confirmation, on entering emergency, when a sustained shake stops the recording, and in
     * onDestroy.
     */
    private var pendingDownShakeTime = 0L
    /**
     * Wall-clock end of the post-emergency cooldown. onShake checks it only while IDLE, so it
     * never blocks short shakes in RECORDING.
     */
    private var gestureCooldownUntil = 0L

    // 录音实际结束时的回调
    private val onRecordingStoppedCallback: (Boolean) -> Unit = { emergency ->
        AppLogger.i("Gesture", "录音已结束(emergency=$emergency)，状态回到空闲")
        if (emergency) {
            // 紧急录音结束时关闭手电筒并进入短摇冷却
            turnOffTorchIfNeeded()
            // Example: an emergency recording ends at t=10 000 ms, so short shakes in IDLE are
            // ignored until t=13 000 ms.
            gestureCooldownUntil = System.currentTimeMillis() + EMERGENCY_EXIT_COOLDOWN_MS
        }
        gestureState = GestureState.IDLE
        shakeDetector.resetSustainedTimers()
        refreshNotification()
    }

    // 录音启动失败：把状态机拉回 IDLE
    private val onRecordingFailedCallback: () -> Unit = {
        AppLogger.w("Gesture", "录音启动失败，状态回到空闲")
        gestureState = GestureState.IDLE
        shakeDetector.resetSustainedTimers()
        refreshNotification()
    }

    // 监听手电筒状态变化：外部切换时同步到 FlashlightController
    private val torchCallback = object : CameraManager.TorchCallback() {
        // Fires for torch changes on any camera. The internal flag is used up by the first
        // callback after a change made by the service, and the new state is always forwarded to
        // the controller.
        override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
            super.onTorchModeChanged(cameraId, enabled)
            // 仅外部操作时记日志（isInternalToggle 是服务自身切换的标志，重置即可）
            if (!isInternalToggle) {
                AppLogger.w("Flashlight", "手电筒被外部切换: ${if (enabled) "开" else "关"}")
            } else {
                // Clearing the flag here makes it one-shot: the next change that is not preceded
                // by a fresh set is logged as external.
                isInternalToggle = false
            }
            flashlightController.onExternalTorchStateChanged(enabled)
        }
    }

    // 传感器心跳检查：超时重新注册传感器，并管理 WakeLock 续期与释放
    private val sensorHeartbeatRunnable = object : Runnable {
        // Each run measures the gap since the last sensor activity, handles a timeout or a
        // recovery, renews or releases the wake lock, and then reposts itself 5 s later. The loop
        // ends at the isInstanceRunning check or when onDestroy clears the handler.
        override fun run() {
            // 服务已停止则终止循环，不再继续投递消息
            if (!isInstanceRunning()) return

            try {
                val now = System.currentTimeMillis()
                val timeSinceLastData = now - lastSensorDataTime

                // Ticks count from 1, so tick % 12 == 1 picks ticks 1, 13, 25 and so on: one log
                // about every 60 s at the 5 s interval.
                heartbeatTick++

                if (timeSinceLastData > SENSOR_TIMEOUT_MS) {
                    // 条件打印: 首次超时必打印, 之后每 12 次(~1 分钟)打印一次
                    if (!sensorTimedOut || heartbeatTick % 12 == 1L) {
                        AppLogger.w("Sensor", "传感器心跳超时: 上次数据=${timeSinceLastData}ms前，尝试重新注册")
                    }
                    sensorTimedOut = true
                    shakeDetector.restart()
                    // Resetting the data time after a restart means the next timeout needs a new
                    // gap over 10 s. With no data at all, the detector is therefore restarted
                    // about every 15 s, on every third heartbeat.
                    lastSensorDataTime = now

                    // The warning is posted only when the app is not exempt from battery
                    // optimizations, and at most once per run of timeouts. The flag is cleared
                    // again only on recovery or in onDestroy.
                    if (!powerManager.isIgnoringBatteryOptimizations(packageName) && !batteryOptimizationWarningShown) {
                        batteryOptimizationWarningShown = true
                        AppLogger.w("Battery", "检测到电池优化限制：传感器超时可能与后台耗电管理有关")
                        AppLogger.w("Battery", "厂商: ${BatteryOptimizationHelper.getVendorName()}, 请将后台耗电管理设为「允许后台耗电」")
                        updateBatteryWarningNotification()
                    }
                } else {
                    // 超时恢复时记一条 info
                    if (sensorTimedOut) {
                        // Only the first healthy heartbeat after a timeout logs recovery; later
                        // healthy runs fall through to the periodic summary.
                        sensorTimedOut = false
                        AppLogger.i("Sensor", "传感器心跳恢复正常: 上次数据=${timeSinceLastData}ms前")
                    }
                    // 正常状态每分钟记一条摘要(12 次心跳 ≈ 1 分钟)
                    if (heartbeatTick % 12 == 1L) {
                        AppLogger.d("Sensor", "传感器心跳正常: 上次数据=${timeSinceLastData}ms前")
                    }

                    // Cancels the warning under the same id it was posted with. The flag stays
                    // cleared even if the cancel fails.
                    if (batteryOptimizationWarningShown) {
                        batteryOptimizationWarningShown = false
                        try {
                            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                            notificationManager.cancel(Constants.WARNING_NOTIFICATION_ID)
                        } catch (e: Exception) {
                            AppLogger.e("Service", "取消电池优化警告通知失败: ${e.message}")
                        }
                        AppLogger.i("Battery", "传感器已恢复正常，取消电池优化警告通知")
                    }
                }

                // 续期策略:
                // 高采样(活跃)=每次检查都续期 | 静止=4分钟续期一次
                if (shakeDetector.isHighRateSampling) {
                    // While sampling at the high rate, the 10-minute lock timeout is reset on
                    // every 5 s heartbeat. When idle it is reset every 4 minutes, well before the
                    // lock would expire.
                    extendWakeLockIfNeeded()
                } else if (now - lastIdleExtendTime >= IDLE_EXTEND_INTERVAL_MS) {
                    extendWakeLockIfNeeded()
                    // The idle stamp advances even when no lock is held, because
                    // extendWakeLockIfNeeded then returns without doing anything.
                    lastIdleExtendTime = now
                }

                // 静止节能: 长时间无传感器数据时释放 WakeLock。
                // 下次传感器活动时 onSensorActivity 会重新获取。
                if (!shakeDetector.isHighRateSampling &&
                    wakeLock?.isHeld == true &&
                    timeSinceLastData > IDLE_RELEASE_TIMEOUT_MS) {
                    AppLogger.d("Service", "空闲超过 ${IDLE_RELEASE_TIMEOUT_MS}ms，释放 WakeLock 节能")
                    // The gap tested here was measured at the start of this run, before any
                    // timeout branch reset lastSensorDataTime.
                    releaseWakeLock()
                }

            } catch (e: Exception) {
                AppLogger.e("Service", "传感器心跳检查异常: ${e.message}")
            }

            // The repost sits outside the try, so an exception in one check does not end the loop.
            handler.postDelayed(this, SENSOR_HEARTBEAT_INTERVAL_MS)
        }
    }

    // 定期上传日志
    private val logUploadRunnable = object : Runnable {
        // Uses the same self-rescheduling pattern as the heartbeat. scheduleLogUpload posts the
        // first run 60 s after onCreate, and later runs follow every
        // Constants.LOG_UPLOAD_INTERVAL_MS.
        override fun run() {
            // 服务已停止则终止循环，不再继续投递消息
            if (!isInstanceRunning()) return
            LogUploader.upload(this@FlashlightService)
            handler.postDelayed(this, Constants.LOG_UPLOAD_INTERVAL_MS)
        }
    }

    // 传感器心跳是否处于超时状态，用于控制超时日志频率
    private var sensorTimedOut = false

    /**
     * Publishes this instance to the companion before onStartCommand runs, so companion calls can
     * reach it before the detector callbacks are wired. The log upload loop starts here, outside
     * the isInitialized-guarded setup.
     */
    override fun onCreate() {
        super.onCreate()
        serviceStartTime = System.currentTimeMillis()
        prefs = PrefsHelper.getInstance(this)
        runningInstance = this
        isInstanceRunning = true
        AppLogger.i("Service", "服务创建, PID=${android.os.Process.myPid()}")

        // 定期上传日志
        scheduleLogUpload()
    }

    /**
     * Creates a lock only when none exists. It is not reference-counted, so a single release drops
     * it no matter how many times acquire was called.
     */
    private fun acquireWakeLock() {
        if (wakeLock != null) return

        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "ShakeFlashlight::SensorWakeLock"
        ).apply {
            setReferenceCounted(false)
            acquire(WAKE_LOCK_TIMEOUT_MS)
        }
        AppLogger.d("Service", "PARTIAL_WAKE_LOCK 已获取(超时=${WAKE_LOCK_TIMEOUT_MS}ms)")
    }

    // 非引用计数的 WakeLock 再次 acquire(timeout) 会重置超时计时
    private fun extendWakeLockIfNeeded() {
        // Never creates a lock. A missing lock is recreated only by sensor activity through
        // onSensorActivity.
        if (wakeLock == null) return
        try {
            wakeLock?.acquire(WAKE_LOCK_TIMEOUT_MS)
        } catch (e: Exception) {
            AppLogger.e("Service", "WakeLock 续期失败: ${e.message}")
        }
        AppLogger.d("Service", "WakeLock 续期")
    }

    /**
     * The stop action is handled before the license check and before startForeground.
     * startForeground comes before the isInitialized guard, so every start, including a sticky
     * restart with a null intent, makes the service foreground again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 处理停止服务的Intent
        if (intent?.action == Constants.ACTION_STOP_SERVICE) {
            AppLogger.i("Service", "Received stop action, stopping service")
            // Clearing the enabled flag first keeps onDestroy from scheduling a restart after this
            // user-requested stop.
            prefs.isServiceEnabled = false
            stopSelf()
            return START_NOT_STICKY
        }

        // intent 为 null 表示系统按 START_STICKY 自动重启服务
        AppLogger.i("Service", "onStartCommand, action=${intent?.action ?: "null(STICKY重启)"}")

        // 授权校验：每次服务启动都检查，失效时直接停止服务
        if (!LicenseManager.canUse(this)) {
            AppLogger.w("License", "授权失效，拒绝启动前台服务")
            stopSelf()
            return START_NOT_STICKY
        }

        // 显示前台通知，失败时停止服务
        try {
            // On failure START_NOT_STICKY is returned, so the system does not recreate a service
            // that could not go foreground.
            startForeground(FOREGROUND_NOTIFICATION_ID, buildNotification())
        } catch (e: Exception) {
            AppLogger.e("Service", "startForeground 失败: ${e.message}")
            stopSelf()
            return START_NOT_STICKY
        }
        AppLogger.i("Service", "前台服务已启动")

        if (isInitialized) {
            // 已初始化则只确保通知，跳过重复注册
            AppLogger.d("Service", "服务已初始化，跳过重复注册")
            return START_STICKY
        }

        // 注册手电筒状态变化监听
        // 先注销防止重复注册
        flashlightController.unregisterTorchCallback(torchCallback)
        flashlightController.registerTorchCallback(torchCallback)

        // 设置初始亮度
        val brightness = prefs.brightness
        flashlightController.setBrightness(brightness)
        AppLogger.i("Flashlight", "初始亮度: $brightness")

        // 设置摇动灵敏度
        val sensitivity = prefs.sensitivity
        // The detector's sensitivity and the thresholds computed by applyShakeConfig both come
        // from prefs.sensitivity, so they agree at start.
        shakeDetector.sensitivity = sensitivity
        AppLogger.i("Sensor", "灵敏度设置: $sensitivity, 采样率配置中")

        // 加载逐动作档位与校准表，计算阈值
        applyShakeConfig()

        // 设置传感器活动回调 + 激活 WakeLock，防止屏幕熄灭后 CPU 睡眠
        shakeDetector.onSensorActivity = {
            if (wakeLock == null) acquireWakeLock()
            lastSensorDataTime = System.currentTimeMillis()
        }

        // 进入高采样时振动反馈
        shakeDetector.onHighRateSamplingStarted = {
            vibrate()
        }

        // 记录朝向变化，并在主线程通知朝向监听者
        shakeDetector.onPostureChanged = { posture ->
            lastPosture = posture
            val listener = postureListener
            if (listener != null) {
                // lastPosture is written before posting, so a listener set after this point still
                // gets the same value through setPostureListener's replay.
                postureHandler.post {
                    if (postureListener != null) {
                        listener(posture)
                    }
                }
            }
        }

        // 设置摇动监听器
        shakeDetector.setOnShakeListener(object : ShakeDetector.OnShakeListener {
            // 外层捕获 Throwable，防止回调异常经传感器回调路径逃逸
            override fun onShake(event: ShakeEvent) {
                // Two gates run before the state dispatch: the 2 s debounce since lastToggleTime,
                // then the post-emergency cooldown, which applies only in IDLE. Example: after a
                // torch toggle at t=0, a shake at t=1500 is dropped even if its peak reaches the
                // emergency threshold.
                try {
                    val currentTime = System.currentTimeMillis()

                if (currentTime - lastToggleTime < LOCK_DURATION_MS) {
                    // 防抖拦截属于调试级别信息, 避免常规操作下日志刷屏
                    AppLogger.d("Sensor", "摇动触发但被防抖拦截, 距上次=${currentTime - lastToggleTime}ms")
                    return
                }

                // 紧急模式退出后的固定冷却，避免急停后的尾波直接重开灯。
                if (gestureState == GestureState.IDLE && currentTime < gestureCooldownUntil) {
                    AppLogger.d(
                        "Sensor",
                        "退出紧急模式冷却中，忽略短摇: 剩余=${gestureCooldownUntil - currentTime}ms"
                    )
                    return
                }

                    when (gestureState) {
                        GestureState.IDLE -> handleShakeWhileIdle(event, currentTime)
                        GestureState.RECORDING -> handleShakeWhileRecording(event, currentTime)
                    GestureState.EMERGENCY -> {
                        // 紧急模式中短摇一律忽略
                        AppLogger.d("Sensor", "紧急模式中忽略短摇: strength=${event.strength}, posture=${event.posture}")
                    }
                }
                } catch (t: Throwable) {
                    AppLogger.e("Service", "onShake 未捕获异常: ${t.message}")
                    t.printStackTrace()
                }
            }

            // 统一的持续摇晃回调：空闲状态直接忽略
            // 外层捕获 Throwable，防止回调异常逃逸
            override fun onSustainedShake(event: SustainedShakeEvent) {
                // Unlike onShake, sustained events pass through no debounce or cooldown; only the
                // gesture state and the event's strength and duration decide what happens.
                try {
                when (gestureState) {
                    GestureState.IDLE -> {
                        // 空闲状态下持续摇晃无意义，直接忽略
                        AppLogger.d("Sensor", "空闲状态持续摇晃 ${event.durationMs}ms，忽略")
                    }

                    GestureState.RECORDING -> {
                        if (event.strength == ShakeStrength.VIOLENT) {
                            // 持续猛烈摇晃升级为紧急模式（已在录音中）
                            AppLogger.i("Gesture", "录音中持续猛烈摇晃 ${event.durationMs}ms，升级为紧急模式")
                            // If RecordingService still reports a recording, enterEmergency marks
                            // that recording as emergency instead of starting another one.
                            enterEmergency()
                        } else {
                            // 其它持续摇晃在录音中 → 停止录音
                            AppLogger.i("Gesture", "持续摇晃 ${event.durationMs}ms，结束录音")
                            // The state is left as RECORDING here; it returns to IDLE when
                            // RecordingService invokes onRecordingStopped.
                            RecordingService.stopRecording(this@FlashlightService)
                            // 录音停止后，之前的朝下候选也不再有效
                            pendingDownShakeTime = 0L
                        }
                    }

                    GestureState.EMERGENCY -> {
                        if (event.strength == ShakeStrength.VIOLENT) {
                            // 持续猛烈摇晃 3 秒 → 退出紧急模式
                            if (event.durationMs >= ShakeDetector.SUSTAIN_EXIT_EMERGENCY_MS) {
                                AppLogger.i("Gesture", "紧急模式持续猛烈摇晃 ${event.durationMs}ms，退出紧急模式")
                                exitEmergency()
                            } else {
                                AppLogger.d("Gesture", "紧急模式持续猛烈摇晃 ${event.durationMs}ms，未达 3000ms，不退出")
                            }
                        } else {
                            // 紧急模式中持续非猛烈摇晃不结束录音
                            AppLogger.d("Gesture", "紧急模式中持续摇晃 ${event.durationMs}ms，不结束录音")
                        }
                    }
                }
                } catch (t: Throwable) {
                    AppLogger.e("Service", "onSustainedShake 未捕获异常: ${t.message}")
                    t.printStackTrace()
                }
            }
        })

        // 启动摇动监听
        shakeDetector.start()

        // 注册录音结束/失败回调，保证状态机与录音状态同步
        RecordingService.onRecordingStopped = onRecordingStoppedCallback
        RecordingService.onRecordingFailed = onRecordingFailedCallback

        // 与录音状态同步 gestureState (例如服务被系统重启时)。
        syncGestureStateFromRecording()

        // 初始化传感器活动时间，防止服务启动后立即超时
        lastSensorDataTime = System.currentTimeMillis()
        lastIdleExtendTime = System.currentTimeMillis()

        // 检测传感器注册后是否收到数据，检测失败则尝试重新注册
        handler.postDelayed({
            // Runs once, 5 s after setup. This is an earlier first check than the heartbeat, whose
            // first timeout can only trip after more than 10 s without data.
            if (!shakeDetector.hasReceivedData()) {
                AppLogger.w("Sensor", "传感器启动后5秒无数据到达，尝试重新注册")
                shakeDetector.restart()
            } else {
                AppLogger.d("Sensor", "传感器预热检查通过，数据正常接收")
            }
        }, 5000L)

        // 启动传感器心跳检查
        startSensorHeartbeatCheck()

        // Camera 可用性检查：服务启动后延迟检测，不可用时每 5 秒重试
        var cameraRetriesLeft = 5  // 5*5s = 25s
        // cameraRetriesLeft starts at 5 and is decremented before the test. Checks therefore run
        // about 3, 8, 13, 18 and 23 s after setup, and the fifth failure ends the loop.
        val cameraCheckRunnable = object : Runnable {
            override fun run() {
                if (!flashlightController.isSupported) {
                    cameraRetriesLeft--
                    if (cameraRetriesLeft > 0) {
                        AppLogger.w("Service", "Camera 不可用，将在 5 秒后重试 (剩余=$cameraRetriesLeft)")
                        handler.postDelayed(this, 5000L)
                    } else {
                        // 达上限后不再循环重试
                        AppLogger.e("Service", "Camera 初始化重试已达上限，后续由摇晃触发时的按需重试机制接管")
                    }
                } else {
                    AppLogger.i("Service", "Camera 可用性检查通过")
                }
            }
        }
        // 首次延迟 3 秒后检查，给 Camera2 硬件初始化时间
        handler.postDelayed(cameraCheckRunnable, 3000L)

        // 注册保活闹钟
        AlarmReceiver.scheduleNextKeepAlive(this)

        // Set only after every registration above has run. An exception before this line leaves it
        // false, so the next start repeats the setup.
        isInitialized = true

        // START_STICKY: 系统杀死服务后会自动重启（onStartCommand intent=null）
        return START_STICKY
    }

    /**
     * 待机/空闲状态下的摇动处理
     */
    private fun handleShakeWhileIdle(event: ShakeEvent, currentTime: Long) {
        // Branch order sets the priority: a peak at or above the emergency threshold wins over
        // posture. For example, with an emergency threshold of 30, a DOWN shake peaking at 32
        // enters emergency, while one peaking at 20 starts or completes the down-shake
        // confirmation.
        when {
            // 1. 峰值达到紧急阈值即进入紧急模式，无视朝向
            event.peakAccel >= shakeThresholds.emergency -> {
                enterEmergency()
            }
            // 2. 朝下短摇进入二次确认状态，不立即开启录音
            event.posture == ShakePosture.DOWN -> {
                confirmDownShakeToRecord(currentTime)
            }
            // 3. 其它短摇 -> 切换手电筒
            else -> {
                toggleFlashlight(currentTime)
            }
        }
    }

    /**
     * 录音状态下的摇动处理
     */
    private fun handleShakeWhileRecording(event: ShakeEvent, currentTime: Long) {
        // Same priority as the idle handler, except a DOWN shake is ignored and leaves
        // pendingDownShakeTime untouched.
        when {
            // 1. 急停无视朝向
            event.peakAccel >= shakeThresholds.emergency -> {
                enterEmergency()
            }
            // 2. 录音中朝下短摇忽略
            event.posture == ShakePosture.DOWN -> {
                AppLogger.d("Sensor", "录音中朝下短摇，忽略（普通短摇不会结束录音）")
            }
            // 3. 其它短摇 -> 切换手电筒
            else -> {
                toggleFlashlight(currentTime)
            }
        }
    }

    /**
     * Stores the shake time in lastToggleTime but times the toggle call separately, so the logged
     * duration covers only the controller call. The state that is logged is read back from the
     * controller after the toggle.
     */
    private fun toggleFlashlight(currentTime: Long) {
        // 先置标志再 toggle，使 torchCallback 将此次变化识别为内部切换
        isInternalToggle = true
        val toggleStart = System.currentTimeMillis()
        flashlightController.toggle()
        val toggleElapsed = System.currentTimeMillis() - toggleStart
        val newState = flashlightController.isOn()
        AppLogger.i("Flashlight", "摇动触发: ${if (newState) "开启" else "关闭"}手电筒, 耗时=${toggleElapsed}ms")

        vibrate()
        lastToggleTime = currentTime
        refreshNotification()
    }

    /**
     * 朝下短摇二次确认：
     * - 第一次朝下短摇：记录确认时间，提示继续朝下短摇
     * - 5 秒内第二次朝下短摇：开始录音
     * - 超时后再次朝下短摇：重新开始一轮确认
     */
    private fun confirmDownShakeToRecord(currentTime: Long) {
        // Example: a first DOWN shake at t=0 sets the pending time; a second at t=4000 (4000 ≤
        // 5000) starts recording, while one at t=6000 begins a new round. Because this method also
        // sets lastToggleTime, a second shake before t=2000 is dropped by the debounce, so the
        // usable window is 2 to 5 s.
        val hasPendingConfirmation =
            pendingDownShakeTime != 0L && currentTime - pendingDownShakeTime <= DOWN_CONFIRM_WINDOW_MS

        if (hasPendingConfirmation) {
            pendingDownShakeTime = 0L
            AppLogger.i("Gesture", "朝下短摇二次确认，开始录音")
            startRecording(emergency = false)
        } else {
            pendingDownShakeTime = currentTime
            AppLogger.i("Gesture", "朝下短摇待确认，请在 ${DOWN_CONFIRM_WINDOW_MS / 1000} 秒内再次朝下短摇开始录音")
        }

        // Both the arming shake and the confirming shake vibrate and restart the debounce.
        vibrate()
        lastToggleTime = currentTime
    }

    /**
     * 启动录音。
     * @param emergency 是否为紧急录音
     */
    private fun startRecording(emergency: Boolean) {
        // The state is set right after asking RecordingService to start. If the start fails later,
        // onRecordingFailed puts the state back to IDLE.
        RecordingService.startRecording(this, emergency)
        gestureState = if (emergency) GestureState.EMERGENCY else GestureState.RECORDING
        // 进入新状态时清空所有持续摇晃计时器，防止旧状态残留时间立即触发新状态的动作。
        shakeDetector.resetSustainedTimers()
    }

    /**
     * 进入紧急模式：
     * - 手电筒未开时立即打开
     * - 已在录音则标记为紧急录音，否则启动紧急录音
     */
    private fun enterEmergency() {
        // isRecording is read before anything changes, so a recording already in progress is
        // upgraded through markEmergency instead of being started a second time. lastToggleTime is
        // not touched here.
        val wasRecording = RecordingService.isRecording
        AppLogger.i("Gesture", "进入紧急模式, 已在录音=$wasRecording")

        // 急停不能继续等待朝下二次确认
        pendingDownShakeTime = 0L
        gestureState = GestureState.EMERGENCY

        if (!flashlightController.isOn()) {
            // The internal flag is set only on this branch, where the torch is actually switched
            // on.
            isInternalToggle = true
            flashlightController.turnOn()
            AppLogger.i("Flashlight", "紧急模式自动打开手电筒")
        }

        if (wasRecording) {
            // 录音已在进行，升级为急停标记
            RecordingService.markEmergency(this)
        } else {
            RecordingService.startRecording(this, true)
        }

        // Clears the sustained timers, so time built up before entering emergency cannot count
        // toward the exit duration.
        shakeDetector.resetSustainedTimers()
        vibrate()
        refreshNotification()
    }

    /**
     * 退出紧急模式：
     * - 停止录音（急停录音时）
     * - 关闭手电筒（由 onRecordingStopped 回调处理）
     * - 回到空闲状态
     */
    private fun exitEmergency() {
        // Starts the cooldown here, and onRecordingStopped sets it again when the emergency
        // recording ends. The state stays EMERGENCY until that callback switches the torch off and
        // returns to IDLE.
        vibrate()
        gestureCooldownUntil = System.currentTimeMillis() + EMERGENCY_EXIT_COOLDOWN_MS
        if (RecordingService.isRecording) {
            RecordingService.stopRecording(this)
        } else {
            // 极端情况：紧急模式下没在录音，直接关灯回空闲
            AppLogger.w("Gesture", "紧急模式下未在录音，直接关闭手电筒并回到空闲")
            turnOffTorchIfNeeded()
            gestureState = GestureState.IDLE
            shakeDetector.resetSustainedTimers()
            refreshNotification()
        }
    }

    /**
     * 必要时关闭手电筒。内部切换标志防止回调误记为外部切换
     */
    private fun turnOffTorchIfNeeded() {
        // Returns early when the torch is already off, so the internal flag is set only when a
        // torch change follows.
        if (!flashlightController.isOn()) return
        isInternalToggle = true
        flashlightController.turnOff()
        AppLogger.i("Flashlight", "紧急模式结束，关闭手电筒")
    }

    /**
     * 服务启动/重启时与实际录音状态同步 gestureState。
     */
    private fun syncGestureStateFromRecording() {
        // Called during setup after the RecordingService callbacks are registered. It rebuilds the
        // state from the recording that is actually running, for example after a sticky restart.
        gestureState = when {
            !RecordingService.isRecording -> GestureState.IDLE
            RecordingService.isEmergencyRecording -> GestureState.EMERGENCY
            else -> GestureState.RECORDING
        }
        // 紧急录音进行中时恢复手电筒常亮
        if (RecordingService.isEmergencyRecording && !flashlightController.isOn()) {
            isInternalToggle = true
            flashlightController.turnOn()
            AppLogger.i("Flashlight", "检测到紧急录音进行中，恢复手电筒常亮")
        }
        refreshNotification()
    }

    /**
     * Returns null, so clients use the companion functions instead of binding.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * 启动传感器心跳检查
     * 定期检查传感器是否仍然在工作，如果超过10秒无数据则尝试重新注册
     */
    private fun startSensorHeartbeatCheck() {
        // 防重复投递：先清理再发首次检查
        handler.removeCallbacks(sensorHeartbeatRunnable)
        // The first heartbeat runs 5 s after setup, and each run then schedules the next one.
        handler.postDelayed(sensorHeartbeatRunnable, SENSOR_HEARTBEAT_INTERVAL_MS)
    }

    /**
     * 定期上传日志
     * 首次在 60 秒后上传，之后每 10 分钟一次
     */
    private fun scheduleLogUpload() {
        // Removing first keeps a single pending upload loop if this is ever called again.
        handler.removeCallbacks(logUploadRunnable)
        handler.postDelayed(logUploadRunnable, 60_000L)
    }

    /**
     * Reads the restart decision from prefs before teardown. It then clears pending handler work,
     * the keep-alive alarm and the companion state, stops the detector and calibration,
     * unregisters the torch callback before switching the torch off, and releases the wake lock.
     * Posture is reset next, and any restart alarm is scheduled last.
     */
    override fun onDestroy() {
        // 移除所有挂起的回调（传感器心跳、日志上传等），防止服务销毁后继续触发
        handler.removeCallbacksAndMessages(null)

        // 取消闹钟保活
        AlarmReceiver.cancelAlarm(this)

        // From here on, companion calls do nothing. The heartbeat and log loops would also stop at
        // their isInstanceRunning check if a message were still queued.
        runningInstance = null
        isInstanceRunning = false
        batteryOptimizationWarningShown = false

        // 清理录音状态回调引用，防止服务销毁后 dangling callback
        RecordingService.onRecordingStopped = null
        // A new instance reads the recording state back through syncGestureStateFromRecording
        // instead of relying on these callbacks.
        RecordingService.onRecordingFailed = null
        pendingDownShakeTime = 0L

        // 服务仍处于启用状态时安排重启
        val shouldRestart = prefs.isServiceEnabled
        // 计算服务运行时长（毫秒转秒）
        val runningDurationMs = System.currentTimeMillis() - serviceStartTime
        val runningDurationSec = runningDurationMs / 1000

        shakeDetector.stop()

        // 清理校准回调，校准模式标志不应残留到下一次服务实例
        if (shakeDetector.calibrationMode) {
            // Calibration is switched off only if it is active, and its callback is dropped
            // together with it.
            shakeDetector.onCalibrationPeak = null
            shakeDetector.setCalibrationMode(false)
        }

        // 先注销 torch callback，再关闭手电筒
        flashlightController.unregisterTorchCallback(torchCallback)
        // 关闭手电筒
        flashlightController.turnOff()

        releaseWakeLock()

        // 朝向只在服务运行期间有效，销毁后重置并通知监听者
        lastPosture = ShakePosture.UNKNOWN
        // Posts UNKNOWN to the listener that is current at destroy time, so observers see UNKNOWN
        // while no service is running.
        postureListener?.let { listener ->
            postureHandler.post { listener(ShakePosture.UNKNOWN) }
        }

        // 调用父类方法完成销毁
        super.onDestroy()

        AppLogger.i("Service", "服务销毁, 运行时长约 ${runningDurationSec}s, 需要重启=$shouldRestart")

        if (shouldRestart) {
            AppLogger.i("Service", "安排 5 秒后重启服务")
            // The restart is driven by an alarm because a service ended by stopSelf or stopService
            // is not recreated by START_STICKY.
            AlarmReceiver.scheduleRestart(this)
        }
    }

    /**
     * Drops the reference even when the lock has already timed out (isHeld false), so
     * acquireWakeLock builds a new lock on the next sensor activity.
     */
    private fun releaseWakeLock() {
        if (wakeLock == null) return
        if (wakeLock?.isHeld == true) {
            try {
                wakeLock?.release()
            } catch (e: Exception) {
                AppLogger.e("Service", "WakeLock release error: ${e.message}")
            }
        }
        wakeLock = null
        AppLogger.d("Service", "WakeLock 已释放")
    }

    /**
     * 震动反馈 - 使用 VibrationEffect API
     * 根据当前灵敏度计算震动参数：灵敏度越高，震动越短越强
     */
    private fun vibrate() {
        // Reads sensitivity from prefs on each call, so the feedback follows the stored setting.
        // Devices without a vibrator return before anything is logged.
        if (!vibrator.hasVibrator()) return
        val sensitivity = prefs.sensitivity
        val durationMs = vibrationDurationFor(sensitivity)
        val amplitude = vibrationAmplitudeFor(sensitivity)
        AppLogger.d("Sensor", "振动反馈: duration=${durationMs}ms, amplitude=$amplitude (灵敏度=$sensitivity)")
        try {
            val effect = VibrationEffect.createOneShot(durationMs, amplitude)
            vibrator.vibrate(effect)
        } catch (e: Exception) {
            AppLogger.e("Service", "Vibrate error: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 根据灵敏度计算震动时长（毫秒）
     * 灵敏度越高 → 震动越短
     * sensitivity 1 (最不敏感) → 300ms
     * sensitivity 10 (最敏感)   → 60ms
     */
    private fun vibrationDurationFor(sensitivity: Int): Long {
        val s = sensitivity.coerceIn(1, 10)
        // Example: s=5 gives 300 − (4 × 240) / 9 = 300 − 106 = 194 ms, since Long division
        // truncates. Values outside 1..10 are clamped first, so 0 behaves like 1 (300 ms).
        return VIBRATE_DURATION_LOW_MS - (s - 1) * (VIBRATE_DURATION_LOW_MS - VIBRATE_DURATION_HIGH_MS) / 9
    }

    /**
     * 根据灵敏度计算震动振幅 (0-255)
     * 灵敏度越高 → 振幅越大
     * sensitivity 1 (最不敏感) → 80
     * sensitivity 10 (最敏感)   → 255
     */
    private fun vibrationAmplitudeFor(sensitivity: Int): Int {
        val s = sensitivity.coerceIn(1, 10)
        // Example: s=5 gives (4 × 175) / 9 = 77, plus 80 = 157; s=10 gives 175 + 80 = 255.
        return (s - 1) * (VIBRATE_AMPLITUDE_HIGH - VIBRATE_AMPLITUDE_LOW) / 9 + VIBRATE_AMPLITUDE_LOW
    }

    /**
     * 构建前台服务通知
     */
    private fun buildNotification(): Notification {
        // Request codes 0 and 1 keep the content and stop PendingIntents apart. FLAG_IMMUTABLE
        // supplies the mutability flag that Android 12 and later require.
        val notificationIntent = Intent(this, MainActivity::class.java)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        val pendingContentIntent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // "停止服务"按钮 - 由本服务的 onStartCommand 处理此 Action 并停止服务
        val stopIntent = Intent(this, FlashlightService::class.java).apply {
            action = Constants.ACTION_STOP_SERVICE
        }
        val pendingStopIntent = PendingIntent.getService(
            this,
            1,
            stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // 根据当前状态显示不同的文字
        val stateText = when {
            // Emergency is tested first, so an emergency with the torch lit shows the emergency
            // text rather than the torch text.
            gestureState == GestureState.EMERGENCY -> getString(R.string.notif_state_emergency)
            flashlightController.isOn() -> getString(R.string.notif_state_torch_on)
            else -> getString(R.string.notif_state_idle)
        }

        // The whole notification is rebuilt from the current state each time, so
        // refreshNotification needs no other bookkeeping.
        return NotificationCompat.Builder(this, Constants.NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_flashlight)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(stateText)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pendingContentIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "停止服务", pendingStopIntent)
            .build()
    }

    /**
     * 刷新通知以反映最新状态
     */
    private fun refreshNotification() {
        // Posting under FOREGROUND_NOTIFICATION_ID replaces the foreground notification. It is
        // called after each state change, including from syncGestureStateFromRecording during
        // setup.
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(FOREGROUND_NOTIFICATION_ID, buildNotification())
        } catch (e: Exception) {
            AppLogger.e("Service", "刷新前台通知失败: ${e.message}")
        }
    }

    /**
     * 更新电池优化警告通知
     */
    private fun updateBatteryWarningNotification() {
        try {
            // The vendor name fills the title, and the guide text is used both as the short text
            // and as the expanded text.
            val (vendor, guide) = BatteryOptimizationHelper.getBatteryOptimizationGuide(this)

            val notificationIntent = Intent(this, MainActivity::class.java)
            notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Uses the same request codes and intents as buildNotification, so with
            // FLAG_UPDATE_CURRENT these resolve to the same PendingIntents rather than new ones.
            val pendingContentIntent = PendingIntent.getActivity(
                this,
                0,
                notificationIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val stopIntent = Intent(this, FlashlightService::class.java).apply {
                action = Constants.ACTION_STOP_SERVICE
            }
            val pendingStopIntent = PendingIntent.getService(
                this,
                1,
                stopIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            // 警告通知使用单独的渠道和高优先级
            val notification = NotificationCompat.Builder(this, Constants.WARNING_CHANNEL_ID)
                .setContentTitle(getString(R.string.svc_notification_restricted, vendor))
                .setContentText(guide)
                .setStyle(NotificationCompat.BigTextStyle().bigText(guide))
                .setSmallIcon(R.drawable.ic_flashlight)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setContentIntent(pendingContentIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "停止服务", pendingStopIntent)
                .build()

            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // This is a separate id from the foreground notification, so the warning does not
            // replace the status notification. The cancel in the heartbeat uses the same id.
            nm.notify(Constants.WARNING_NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            AppLogger.e("Service", "更新电池优化警告通知失败: ${e.message}")
        }
    }

    /**
     * 实时应用新灵敏度
     */
    private fun applySensitivity(sensitivity: Int) {
        // Runs on the caller's thread. The thresholds are recomputed from prefs.sensitivity, not
        // from this argument, so the two must match.
        shakeDetector.sensitivity = sensitivity
        AppLogger.i("Sensor", "灵敏度实时更新: $sensitivity")
        // 同步重算分级动作阈值，因为阈值依赖全局灵敏度
        applyShakeConfig()
    }

    /**
     * 从 Prefs 读取逐动作档位 + 校准表，重算四档峰加速度阈值并下发到检测器。
     * 供 onStartCommand 初始加载、灵敏度或摇动配置变化时调用。
     */
    private fun applyShakeConfig() {
        // Replaces the service's copy, used for the emergency test in the shake handlers, and the
        // detector's copy together. A null calibration is logged as uncalibrated, and
        // thresholdsFor then works from the levels and sensitivity alone, as the field's default
        // does.
        val levels = prefs.shakeLevels
        val calibration = ShakeCalibration.fromJson(prefs.shakeCalibrationJson)
        shakeThresholds = ShakeCalibration.thresholdsFor(levels, calibration, prefs.sensitivity)
        shakeDetector.thresholds = shakeThresholds
        AppLogger.i("Sensor", "逐动作阈值更新: 灯=${shakeThresholds.flashlight}," +
                " 录起=${shakeThresholds.recordStart}," +
                " 录停=${shakeThresholds.recordStop}," +
                " 紧急=${shakeThresholds.emergency}," +
                " 已校准=${calibration != null}")
    }
}
