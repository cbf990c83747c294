/*
 * Drawer listener that only writes a debug log when the drawer with id drawerLeft opens. Opening
 * any other drawer is ignored.
 */
package com.example.shakeflashlight

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout

class ToolbarDrawerListener : DrawerLayout.SimpleDrawerListener() {
    override fun onDrawerOpened(drawerView: View) {
        super.onDrawerOpened(drawerView)
        if (drawerView.id == R.id.drawerLeft) {
            // Left drawer was opened
            AppLogger.d("User", "左侧抽屉打开")
        }
    }
}
