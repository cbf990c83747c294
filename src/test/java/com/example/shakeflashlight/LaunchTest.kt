/*
 * Checks the first launch: SplashActivity opens the next screen only after its SplashView
 * animation has played to the end, and with nothing stored that screen is LicenseGateActivity.
 */
package com.example.shakeflashlight

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Before
    fun setUp() = TestSupport.resetSingletons()

    @Test
    fun freshInstallLandsOnTheLicenseGateOnceTheSplashHasPlayed() {
        ShadowChoreographer.setPaused(true)  // animation frames follow the clock, not each idle
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The animation is restarted 1000 ms into its first run. After 2000 more ms nothing may
        // have started, even though 3000 ms have passed in total.
        TestSupport.pause(1000)
        // A restarted animation plays again in full: its cancelled run does not count as played.
        splash.findViewById<SplashView>(R.id.splashView).startAnimation()
        TestSupport.pause(2000)
        assertNull("the prefs are loaded, but the animation is still playing", shadowOf(splash).peekNextStartedActivity())
        var next: Intent? = null
        // Advances the clock 500 ms per check, for up to 20 s, until the splash starts its next
        // activity.
        TestSupport.waitUntil(20_000) {
            TestSupport.advance(500)
            next = shadowOf(splash).nextStartedActivity
            next != null
        }
        assertEquals(LicenseGateActivity::class.java.name, next!!.component!!.className)
    }
}
