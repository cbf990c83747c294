package com.example.shakeflashlight

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import com.google.gson.Gson
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSensorManager
import java.nio.ByteBuffer
import java.time.Duration

/**
 * What the tests share: the app, the main looper, the licensed state, the host's devices (a back
 * camera with a flash unit, an accelerometer, a microphone) and fresh app singletons per test.
 */
object TestSupport {

    val app: ShakeFlashlightApp get() = RuntimeEnvironment.getApplication() as ShakeFlashlightApp

    /** The app's singletons outlive a Robolectric test; each test starts them anew, online. */
    fun resetSingletons() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        RecordingPlayer.stop()
        setStatic(AnnouncementManager::class.java, "lastAlertedKey", null)
        setStatic(StartupManager::class.java, "isRunning", false)
        setStatic(LogUploader::class.java, "lastUploadTime", 0L)
        setStatic(LogUploader::class.java, "retryCount", 0)
        for (cls in listOf(PrefsHelper::class.java, RecordingStore::class.java, FlashlightController::class.java, ImageManager::class.java)) {
            val field = cls.getDeclaredField("instance").apply { isAccessible = true }
            (field.get(null) as? RecordingStore)?.close()
            field.set(null, null)
        }
    }

    fun setStatic(cls: Class<*>, name: String, value: Any?) =
        cls.getDeclaredField(name).apply { isAccessible = true }.set(null, value)

    /** Runs the main looper until [condition] holds, letting background threads (network, recording) work. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.nanoTime() / 1_000_000 + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.nanoTime() / 1_000_000 < deadline) { "condition not met within ${timeoutMs}ms" }
            Thread.sleep(20)
        }
    }

    /** Advances the main looper's clock, running what falls due. */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The shown dialog whose title is [title] (android or appcompat AlertDialog). */
    fun dialogTitled(title: String): android.app.Dialog = org.robolectric.shadows.ShadowDialog.getShownDialogs().last { d ->
        val view = d.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)
            ?: d.findViewById(android.R.id.title)
        view?.text?.toString() == title && d.isShowing
    }

    /** The first EditText under [view]: the input of a dialog built around one. */
    fun findEdit(view: android.view.View): android.widget.EditText? = when (view) {
        is android.widget.EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEdit(view.getChildAt(it)) }
        else -> null
    }

    /** Clicks one of a shown dialog's buttons (DialogInterface.BUTTON_*). */
    fun clickButton(dialog: android.app.Dialog, which: Int) {
        val button = when (dialog) {
            is androidx.appcompat.app.AlertDialog -> dialog.getButton(which)
            is android.app.AlertDialog -> dialog.getButton(which)
            else -> error("not an alert dialog")
        }
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets [ms] pass for real too: the app's gesture timing reads the wall clock. */
    fun pause(ms: Long) {
        Thread.sleep(ms)
        advance(ms)
    }

    /** The snapshot LicenseManager saves after a signed ACTIVE answer: the state behind the gate. */
    fun license(status: String = "ACTIVE", remainingSeconds: Long = 30L * 86400, anchorWallOffsetMs: Long = 0) {
        val snapshot = LicenseManager.LicenseSnapshot(
            status = status,
            remainingSeconds = remainingSeconds,
            anchorElapsed = SystemClock.elapsedRealtime(),
            anchorWall = System.currentTimeMillis() + anchorWallOffsetMs,
            deviceCode = "A1B2-C3D4",
            lastCheckWall = System.currentTimeMillis()
        )
        PrefsHelper.getInstance(app).setLicenseSnapshotJson(Gson().toJson(snapshot))
    }

    /** A back camera with a flash unit in the host's camera service. */
    fun installFlashCamera() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    fun torchOn(): Boolean = runCatching { shadowOf(app.getSystemService(CameraManager::class.java)).getTorchMode("0") }.getOrDefault(false)

    /** The accelerometer; [feed] sends readings to whoever listens to it. */
    class Accelerometer {
        private val manager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        private val shadow: ShadowSensorManager = shadowOf(manager)
        private val sensor: Sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { shadow.addSensor(it) }

        /** One reading every [stepMs] of host time ([realTime]: of wall-clock time too). */
        fun feed(x: Float, y: Float, z: Float, samples: Int = 1, stepMs: Long = 30, realTime: Boolean = false) {
            repeat(samples) {
                if (realTime) pause(stepMs) else advance(stepMs)
                shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(x, y, z)).build())
            }
        }

        /** Held still face up (z +g) or face down (z -g). */
        fun rest(faceDown: Boolean = false, samples: Int = 10) = feed(0f, 0f, if (faceDown) -9.81f else 9.81f, samples)

        /** One flick along x: the averaged reading jumps by peak (strong enough to trigger at once). */
        fun flick(peak: Float, faceDown: Boolean = false) {
            val z = if (faceDown) -9.81f else 9.81f
            feed(peak * 3, 0f, z)
            rest(faceDown, 20)
        }

        /** Steady shaking along x for [ms] of wall-clock time. */
        fun shake(ms: Long, strength: Float, faceDown: Boolean = false) {
            val z = if (faceDown) -9.81f else 9.81f
            repeat((ms / 60).toInt()) { feed(if (it % 2 == 0) strength * 3 else -strength * 3, 0f, z, stepMs = 60, realTime = true) }
            rest(faceDown, 20)
        }
    }

    /** True once the microphone has handed out its whole tone. */
    @Volatile
    var microphoneDrained = false

    /** A microphone that hands out [seconds] of a 440 Hz tone, then nothing. */
    fun installMicrophone(seconds: Double): ShortArray {
        microphoneDrained = false
        val tone = ShortArray((Constants.RECORDING_SAMPLE_RATE * seconds).toInt()) { i ->
            (8000 * Math.sin(2 * Math.PI * 440 * i / Constants.RECORDING_SAMPLE_RATE)).toInt().toShort()
        }
        var position = 0
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                    val n = minOf(sizeInShorts, tone.size - position)
                    System.arraycopy(tone, position, audioData, offsetInShorts, n)
                    position += n
                    if (position == tone.size) microphoneDrained = true
                    return n
                }
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean) = 0
                override fun readInFloatArray(audioData: FloatArray, offsetInFloats: Int, sizeInFloats: Int, isBlocking: Boolean) = 0
                override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean) = 0
            }
        }
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        return tone
    }
}
