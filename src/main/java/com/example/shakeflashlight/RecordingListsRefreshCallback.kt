/*
 * Refreshes the activity's recording lists, but skips the refresh once the activity is finishing
 * or destroyed.
 */
package com.example.shakeflashlight

class RecordingListsRefreshCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        if (activity.isFinishing || activity.isDestroyed) return
        activity.refreshRecordingLists()
    }
}
