package com.example.shakeflashlight

import android.os.Looper
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import com.google.gson.Gson
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Helpers the tests share: the app context, the main looper and the licensed state. */
object TestSupport {

    val app: ShakeFlashlightApp get() = RuntimeEnvironment.getApplication() as ShakeFlashlightApp

    /** Runs the main looper until [condition] holds, letting background threads (network, recording) work. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "condition not met within ${timeoutMs}ms" }
            Thread.sleep(20)
        }
    }

    /** Advances the main looper's clock, running what falls due. */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The snapshot LicenseManager saves after a signed ACTIVE answer: the state behind the gate. */
    fun license(status: String = "ACTIVE", remainingSeconds: Long = 30L * 86400) {
        val snapshot = LicenseManager.LicenseSnapshot(
            status = status,
            remainingSeconds = remainingSeconds,
            anchorElapsed = SystemClock.elapsedRealtime(),
            anchorWall = System.currentTimeMillis(),
            deviceCode = "A1B2-C3D4",
            lastCheckWall = System.currentTimeMillis()
        )
        PrefsHelper.getInstance(app).setLicenseSnapshotJson(Gson().toJson(snapshot))
    }
}
