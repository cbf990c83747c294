/*
 * Drives the device's back-camera torch through Camera2 as one process-wide instance, and defers
 * camera discovery until the first call that needs it. Each turn-on or turn-off path that reaches
 * cameraManager updates the atomic isOn flag only after the call succeeds, then posts the new
 * state to listeners on the main thread. turnOn uses a strength level derived from the stored
 * brightness percentage on Android 13+ when the flash reports more than one level, and falls back
 * to plain torch mode. turnOff retries on failure, then schedules a 100 ms check.
 * onExternalTorchStateChanged feeds outside torch changes back into the same flag and listeners.
 */
package com.example.shakeflashlight

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * 手电筒控制器
 * 使用 Camera2 API 支持亮度级别调节（Android 13+）
 * 支持状态变化监听器
 */
class FlashlightController private constructor(context: Context) {
    
    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * Null until discovery finds a back-facing camera with a flash; isSupported and every torch
     * call key off it.
     */
    private var cameraId: String? = null
    /**
     * Set true only after a camera id is found, so a failed or empty discovery leaves it false and
     * a later call tries again.
     */
    private var cameraInitialized = false
    /**
     * Only numbers the attempts in the log line.
     */
    private var initAttemptCount = 0
    /**
     * Written inside the lock before discovery starts, so a failed attempt also opens the 5000 ms
     * quiet window.
     */
    private var lastInitAttemptTime = 0L
    /**
     * Changed only after a successful cameraManager call, by forceResetState, or by
     * onExternalTorchStateChanged, so it can lag the real torch.
     */
    private val isOn = AtomicBoolean(false)
    /**
     * Kept within 1..100 by setBrightness; the starting value comes from Constants unclamped.
     */
    private val brightnessPercent = AtomicInteger(Constants.DEFAULT_BRIGHTNESS)
    
    /**
     * These three are filled during discovery only on API 33+; on older releases they stay false,
     * 1 and 1.
     */
    private var supportsStrengthControl = false
    private var maxLevel = 1
    private var defaultStrengthLevel = 1
    
    /**
     * CopyOnWriteArrayList lets listeners be added or removed from any thread while
     * notifyListeners iterates a snapshot.
     */
    private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()
    
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guards discovery so concurrent first calls run it once.
     */
    private val initLock = Any()
    private var delayedCheckRunnable: Runnable? = null  // 延迟检查任务（用于关闭闪光灯后验证状态）

    companion object {
        @Volatile
        private var instance: FlashlightController? = null
        
        fun getInstance(context: Context): FlashlightController {
            return instance ?: synchronized(this) {
                instance ?: FlashlightController(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
    
    init {
        // 轻量构造：只取 CameraManager，不阻塞
        // Camera 初始化延后到首次使用时
        AppLogger.d("Flashlight", "手电筒控制器创建（轻量构造，Camera 发现延迟到首次使用）")
    }
    
    /**
     * 延迟初始化 Camera（仅首次使用时调用）
     * 线程安全：使用 synchronized 避免重复初始化
     * 包含重试保护：如果失败，5 秒后可重新尝试
     */
    private fun ensureCameraInitialized() {
        // 已初始化，快速路径
        if (cameraInitialized) return
        
        // 检查重试间隔：失败后 5 秒内不重复尝试
        val now = System.currentTimeMillis()
        // This gate runs outside the lock: after a failed attempt, calls within the next 5000 ms
        // return at once with cameraId still null. Because lastInitAttemptTime starts at 0, the
        // first call always passes.
        if (now - lastInitAttemptTime < 5000) return
        
        synchronized(initLock) {
            // 双重检查锁定模式：避免重复初始化
            if (cameraInitialized) return
            
            lastInitAttemptTime = now
            AppLogger.i("Flashlight", "延迟初始化：开始发现 Camera（序号=${initAttemptCount++})")
            val startTime = System.currentTimeMillis()
            
            // The first id in cameraIdList order that reports a flash and faces back wins; if none
            // matches, cameraId is assigned null.
            try {
                // 查找带闪光灯的后置相机
                cameraId = cameraManager.cameraIdList.firstOrNull { id ->
                    val characteristics = cameraManager.getCameraCharacteristics(id)
                    val flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ?: false
                    val lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING)
                    flashAvailable && lensFacing == CameraCharacteristics.LENS_FACING_BACK
                }
                
                if (cameraId != null) {
                    val characteristics = cameraManager.getCameraCharacteristics(cameraId!!)
                    
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // A maximum level of 1 means on/off only, so strength control is enabled
                        // only above 1; absent keys count as 1.
                        maxLevel = characteristics.get(CameraCharacteristics.FLASH_INFO_STRENGTH_MAXIMUM_LEVEL) ?: 1
                        defaultStrengthLevel = characteristics.get(CameraCharacteristics.FLASH_INFO_STRENGTH_DEFAULT_LEVEL) ?: 1
                        supportsStrengthControl = maxLevel > 1
                    }
                    
                    val elapsed = System.currentTimeMillis() - startTime
                    AppLogger.i("Flashlight", "相机ID: $cameraId, 支持亮度调节: $supportsStrengthControl, 耗时=${elapsed}ms")
                    // Set last, only on the success branch; the exception branches below leave it
                    // false for a retry.
                    cameraInitialized = true
                } else {
                    AppLogger.w("Flashlight", "未找到支持闪光灯的后置相机，下次访问重试")
                    // 不标记 cameraInitialized = true，允许 5 秒后重试
                }
            } catch (e: CameraAccessException) {
                AppLogger.e("Flashlight", "无法获取闪光灯ID: ${e.message}，下次访问重试")
                e.printStackTrace()
                // 同样不标记初始化成功，允许重试
            } catch (e: SecurityException) {
                AppLogger.e("Flashlight", "相机权限不可用，无法获取闪光灯ID: ${e.message}，下次访问重试")
                e.printStackTrace()
            }
        }
    }
    
    /**
     * Reading this property can run discovery, so it may take camera-service time on the calling
     * thread.
     */
    val isSupported: Boolean
        get() {
            ensureCameraInitialized()
            return cameraId != null
        }
    
    fun isOn(): Boolean = isOn.get()
    
    fun supportsBrightness(): Boolean {
        ensureCameraInitialized()
        return supportsStrengthControl
    }
    
    fun getMaxStrengthLevel(): Int {
        ensureCameraInitialized()
        return maxLevel
    }
    
    fun getBrightness(): Int = brightnessPercent.get()
    
    fun setBrightness(percent: Int) {
        // Clamps, e.g. 150 becomes 100 and 0 becomes 1; a lit torch keeps its level until the next
        // turnOn.
        brightnessPercent.set(percent.coerceIn(1, 100))
    }
    
    fun toggle(): Boolean {
        // Chooses by the cached flag, so a torch changed elsewhere and not yet synced is toggled
        // the wrong way once.
        return if (isOn.get()) turnOff() else turnOn()
    }
    
    fun turnOn(): Boolean {
        // Runs discovery and returns false without touching the camera when no back camera with a
        // flash was found.
        if (!isSupported) return false
        
        AppLogger.i("Flashlight", "开启手电筒请求, 亮度级别: ${brightnessPercent.get()}")
        val startTime = System.currentTimeMillis()
        val success: Boolean
        // With strength control, the level path is tried first; a false from it leads to exactly
        // one setTorchMode(true) below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && supportsStrengthControl) {
            success = turnOnWithStrength()
        } else {
            success = setTorchMode(true)
        }
        // 兜底：turnOnWithStrength 失败时降级到 setTorchMode(true)
        val finalSuccess = if (!success && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && supportsStrengthControl) {
            AppLogger.w("Flashlight", "turnOnWithStrength 失败，降级为 setTorchMode(true)")
            setTorchMode(true)
        } else {
            success
        }
        val elapsed = System.currentTimeMillis() - startTime
        if (finalSuccess) {
            AppLogger.i("Flashlight", "手电筒已开启, 耗时=${elapsed}ms")
        } else {
            AppLogger.e("Flashlight", "手电筒开启失败: 设备不支持或相机不可用")
        }
        return finalSuccess
    }
    
    fun turnOff(): Boolean {
        AppLogger.i("Flashlight", "关闭手电筒请求")
        val startTime = System.currentTimeMillis()
        // 兜底：第一次 setTorchMode 失败时通过 retrySetTorchMode 重试
        var success = setTorchMode(false)
        // setTorchMode(false) is tried once, then retrySetTorchMode makes up to three more
        // attempts.
        if (!success) {
            AppLogger.w("Flashlight", "setTorchMode(false) 失败，尝试通过 retrySetTorchMode 重试")
            success = retrySetTorchMode(false)
        }
        val elapsed = System.currentTimeMillis() - startTime
        if (success) {
            AppLogger.i("Flashlight", "手电筒已关闭, 耗时=${elapsed}ms")
        } else {
            AppLogger.e("Flashlight", "手电筒关闭失败: setTorchMode 及重试均失败")
        }
        
        // 兜底补偿：100ms 后自检一次，若 isOn 仍为 true，
        // 则强制重置状态并通知监听器刷新 UI。
        delayedCheckRunnable?.let { mainHandler.removeCallbacks(it) }
        // Resets only after a successful turn-off: a failed one leaves the torch, and isOn, on.
        // Any earlier pending check is cancelled first, so only one is queued.
        val checkRunnable = Runnable {
            // Runs on the main thread 100 ms later; isOn can be true here only if another call set
            // it back after the successful turn-off.
            if (isOn.get() && success) {
                AppLogger.w("Flashlight", "延迟检查：关闭 100ms 后 isOn 仍为 true，TorchCallback 延迟回写，强制同步状态")
                forceResetState()
            }
            // Clearing the reference keeps a later turnOff from removing a callback that already
            // ran.
            delayedCheckRunnable = null
        }
        delayedCheckRunnable = checkRunnable
        mainHandler.postDelayed(checkRunnable, 100L)
        
        return success
    }
    
    /**
     * 强制重置状态：将 isOn 从 true 置为 false 并通知监听器，
     * 确保 UI 与实际状态一致
     */
    private fun forceResetState() {
        try {
            // getAndSet makes listeners hear only a real true-to-false change; repeated calls do
            // nothing.
            if (isOn.getAndSet(false)) {
                notifyListeners(false)
                AppLogger.w("Flashlight", "forceResetState: isOn 已从 true 重置为 false")
            }
        } catch (e: Exception) {
            AppLogger.e("Flashlight", "forceResetState 异常: ${e.message}")
        }
    }

    /**
     * 重试机制：setTorchMode 因 CameraAccessException 失败时立即重试，最多 maxRetries 次。
     */
    private fun retrySetTorchMode(enabled: Boolean, maxRetries: Int = 2): Boolean {
        // Attempts run for 0..maxRetries, so the default makes three back-to-back tries with no
        // delay between them.
        for (attempt in 0..maxRetries) {
            if (attempt > 0) {
                AppLogger.w("Flashlight", "setTorchMode 重试第${attempt}次")
            }
            try {
                cameraId?.let {
                    cameraManager.setTorchMode(it, enabled)
                    isOn.set(enabled)
                    notifyListeners(enabled)
                    return true
                }
                // A null cameraId ends on the first attempt without further retries.
                AppLogger.e("Flashlight", "retrySetTorchMode: cameraId 为 null")
                return false
            } catch (e: CameraAccessException) {
                val errorMsg = when (e.reason) {
                    CameraAccessException.CAMERA_DISABLED -> "CAMERA_DISABLED"
                    CameraAccessException.CAMERA_DISCONNECTED -> "CAMERA_DISCONNECTED"
                    CameraAccessException.CAMERA_ERROR -> "CAMERA_ERROR"
                    CameraAccessException.CAMERA_IN_USE -> "CAMERA_IN_USE"
                    else -> "reason=${e.reason}"
                }
                AppLogger.e("Flashlight", "retrySetTorchMode 尝试${attempt} 失败: $errorMsg - ${e.message}")
                // Only CameraAccessException is retried; a RuntimeException below ends the loop at
                // once.
                if (attempt == maxRetries) return false
            } catch (e: RuntimeException) {
                AppLogger.e("Flashlight", "retrySetTorchMode RuntimeException: ${e.message}")
                return false
            }
        }
        return false
    }

    private fun turnOnWithStrength(): Boolean {
        // 按亮度级别开启；失败/异常时返回 false，由调用方降级为 setTorchMode(true)。
        cameraId?.let { id ->
            try {
                // Level depends on the maximum, e.g. 55% of max 10 gives level 5.
                val level = percentToStrengthLevel(brightnessPercent.get())
                AppLogger.d("Flashlight", "设置闪光灯强度: level=$level")
                // Repeats the caller's API check; below API 33 the method falls through and
                // returns false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    cameraManager.turnOnTorchWithStrengthLevel(id, level)
                    isOn.set(true)
                    notifyListeners(true)
                    return true
                }
            } catch (e: CameraAccessException) {
                AppLogger.e("Flashlight", "手电筒开启失败: ${e.message}")
                e.printStackTrace()
            } catch (e: RuntimeException) {
                AppLogger.e("Flashlight", "手电筒开启 RuntimeException: ${e.message}")
            }
        }
        return false
    }
    
    /**
     * Truncates, then clamps to 1..maxLevel; with maxLevel 10: 100% gives 10, 55% gives 5, 5%
     * gives 0, which is raised to 1.
     */
    private fun percentToStrengthLevel(percent: Int): Int {
        if (maxLevel <= 1) return 1
        return ((percent / 100f) * maxLevel).toInt().coerceIn(1, maxLevel)
    }
    
    private fun setTorchMode(enabled: Boolean): Boolean {
        // turnOff reaches discovery here, since it does not go through isSupported.
        ensureCameraInitialized()  // 延迟初始化
        return cameraId?.let { id ->
            try {
                // State and listeners change only after cameraManager accepts the request; every
                // caught failure returns false with isOn untouched.
                cameraManager.setTorchMode(id, enabled)
                isOn.set(enabled)
                notifyListeners(enabled)
                true
            } catch (e: CameraAccessException) {
                val errorCode = when (e.reason) {
                    CameraAccessException.CAMERA_DISABLED -> "CAMERA_DISABLED"
                    CameraAccessException.CAMERA_DISCONNECTED -> "CAMERA_DISCONNECTED"
                    CameraAccessException.CAMERA_ERROR -> "CAMERA_ERROR"
                    CameraAccessException.CAMERA_IN_USE -> "CAMERA_IN_USE"
                    else -> "reason=${e.reason}"
                }
                AppLogger.e("Flashlight", "Set torch mode error: $errorCode - ${e.message}")
                e.printStackTrace()
                false
            } catch (e: IllegalArgumentException) {
                AppLogger.e("Flashlight", "Set torch mode IllegalArgumentException: ${e.message}")
                e.printStackTrace()
                false
            } catch (e: RuntimeException) {
                AppLogger.e("Flashlight", "Set torch mode RuntimeException: ${e.message}")
                false
            }
        } ?: false
    }
    
    /**
     * 添加状态变化监听器
     */
    fun addListener(listener: (Boolean) -> Unit) {
        // Duplicates are kept, so the same lambda added twice runs twice per change.
        listeners.add(listener)
    }
    
    /**
     * 移除状态变化监听器
     */
    fun removeListener(listener: (Boolean) -> Unit) {
        // Removal needs the same lambda instance that was added and drops one occurrence.
        listeners.remove(listener)
    }
    
    private fun notifyListeners(state: Boolean) {
        // 在主线程通知监听器；任何监听器抛出的 Throwable 都在此捕获并记录，不向外抛出。
        mainHandler.post {
            try {
                listeners.forEach { it(state) }
            } catch (t: Throwable) {
                AppLogger.e("Flashlight", "notifyListeners 异常: ${t.message}")
            }
        }
    }
    
    /**
     * 同步外部手电筒状态
     */
    fun onExternalTorchStateChanged(enabled: Boolean) {
        // Logs only on a real change but always notifies, so repeated identical reports still
        // reach listeners.
        if (isOn.getAndSet(enabled) != enabled) {
            AppLogger.i("Flashlight", "同步外部手电筒状态变化: ${if (enabled) "开" else "关"}")
        }
        notifyListeners(enabled)
    }
    
    /**
     * 注册手电筒闪光灯回调（外部控制监听）
     * 回调在 mainHandler 所在的主线程执行
     */
    fun registerTorchCallback(callback: CameraManager.TorchCallback) {
        // Callbacks are delivered on the main looper through mainHandler.
        cameraManager.registerTorchCallback(callback, mainHandler)
    }

    /**
     * 取消注册手电筒闪光灯回调
     */
    fun unregisterTorchCallback(callback: CameraManager.TorchCallback) {
        cameraManager.unregisterTorchCallback(callback)
    }
}
