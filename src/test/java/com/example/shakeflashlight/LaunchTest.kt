package com.example.shakeflashlight

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Before
    fun setUp() = TestSupport.resetSingletons()

    @Test
    fun freshInstallLandsOnTheLicenseGate() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: Intent? = null
        TestSupport.waitUntil(20_000) {
            TestSupport.advance(500)
            next = shadowOf(splash).nextStartedActivity
            next != null
        }
        assertEquals(LicenseGateActivity::class.java.name, next!!.component!!.className)
    }
}
