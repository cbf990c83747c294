package com.example.shakeflashlight

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start under Robolectric (the host here): launches SplashActivity, follows it to the screen
 * it opens and prints that screen with its visible texts. Run by start.sh, not by the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestSupport.waitUntil(20_000) {
            TestSupport.advance(500)
            shadowOf(splash).peekNextStartedActivity() != null
        }
        val next = shadowOf(splash).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        println("Screen: ${screen.javaClass.simpleName}")
        visibleTexts(screen.window.decorView).forEach { println("  $it") }
    }

    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull((view.text ?: "").toString().ifBlank { view.hint?.toString() }?.ifBlank { null })
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
