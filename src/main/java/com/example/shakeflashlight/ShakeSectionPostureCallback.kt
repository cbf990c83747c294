/*
 * Hands each ShakePosture to the activity on the UI thread, unless the activity is finishing or
 * destroyed.
 */
package com.example.shakeflashlight

class ShakeSectionPostureCallback(private val activity: MainActivity) : (ShakePosture) -> Unit {
    override fun invoke(posture: ShakePosture) {
        activity.runOnUiThread {
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            activity.updatePostureText(posture)
        }
    }
}
