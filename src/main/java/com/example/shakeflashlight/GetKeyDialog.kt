/*
 * Shows a modal dialog with three rows, each opening a fixed web address through ACTION_VIEW. show
 * inflates DialogGetKeyBinding, wires the close button, and passes the embedded list binding to
 * bindRows, which attaches the row click handlers; open performs each launch.
 */
package com.example.shakeflashlight

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.ViewGroup
import android.widget.Toast
import com.example.shakeflashlight.databinding.DialogGetKeyBinding
import com.example.shakeflashlight.databinding.LayoutGetKeyListBinding

/**
 * 获取激活码弹窗：展示三条获取渠道。
 */
object GetKeyDialog {

    fun show(activity: Activity) {
        // Skips showing entirely for a finishing or destroyed activity.
        if (activity.isFinishing || activity.isDestroyed) return
        val binding = DialogGetKeyBinding.inflate(activity.layoutInflater)
        val dialog = AlertDialog.Builder(activity)
            .setView(binding.root)
            .create()
        // Transparent window background, so only the inflated layout's own background is seen.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        binding.btnGetKeyClose.setOnClickListener { dialog.dismiss() }
        bindRows(binding.getKeyList, activity)

        dialog.show()
        // Width is applied after show(): 88% of screen width, e.g. 1080 px gives 950 px; height
        // wraps content.
        dialog.window?.setLayout(
            (activity.resources.displayMetrics.widthPixels * 0.88f).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    fun bindRows(binding: LayoutGetKeyListBinding, activity: Activity) {
        binding.rowGetKeyDomestic.setOnClickListener {
            open(activity, "https://shop.example/item?id=100001")
        }
        binding.rowGetKeyGlobal.setOnClickListener {
            open(activity, "https://social.example/seller")
        }
        binding.rowGetKeyGroup.setOnClickListener {
            open(
                activity,
                "https://group.example/join"
            )
        }
    }

    private fun open(activity: Activity, url: String) {
        // Re-checks the activity at click time; when no app handles the address, a short toast
        // appears instead of an exception.
        if (activity.isFinishing || activity.isDestroyed) return
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, activity.getString(R.string.common_no_browser), Toast.LENGTH_SHORT).show()
        }
    }
}
