/*
 * Builds and refreshes a reusable license card. bind wires the optional get-key button and the
 * activate button. render fills the status badge, expiry line and device code from
 * LicenseManager's stored snapshot and current status. An activation click trims the typed key,
 * locks the controls through setActivating, and calls LicenseManager.activate. Its callback
 * unlocks the controls, then either clears the key and hint, re-renders and calls onActivated, or
 * shows the message as a red hint. render reads current state every time, so callers can run it
 * again on its own.
 */
package com.example.shakeflashlight

import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.example.shakeflashlight.databinding.LayoutLicenseCardBinding
import java.util.Locale

/** 复用的授权信息卡：激活码激活 + 状态/到期/设备码展示。 */
object LicenseCardBinder {

    /**
     * render runs first so the card shows current state before any click. onActivated runs only
     * after a successful activation, once the card has already been re-rendered.
     */
    fun bind(
        binding: LayoutLicenseCardBinding,
        activity: Activity,
        showGetKey: Boolean = false,
        onActivated: () -> Unit
    ) {
        render(binding)

        // The get-key button is hidden with GONE unless requested, and it gets a click listener
        // only when shown.
        binding.btnGetKey.visibility = if (showGetKey) View.VISIBLE else View.GONE
        if (showGetKey) {
            binding.btnGetKey.setOnClickListener {
                GetKeyDialog.show(activity)
            }
        }

        binding.btnActivateLicense.setOnClickListener {
            // Null text and whitespace-only input both become an empty string, which is rejected
            // before any activation call.
            val key = binding.editLicenseKey.text?.toString()?.trim().orEmpty()
            if (key.isEmpty()) {
                showHint(binding, activity, activity.getString(R.string.license_error_key_empty), true)
                return@setOnClickListener
            }
            setActivating(binding, true)
            // The callback returns early when the activity is finishing or destroyed, so no views
            // of that screen are touched. In that case the controls stay locked.
            LicenseManager.activate(activity, key) { ok, msg ->
                if (activity.isFinishing || activity.isDestroyed) return@activate
                setActivating(binding, false)
                if (ok) {
                    binding.editLicenseKey.setText("")
                    // 成功后清掉“输入码无效”等残留提示，免得和新状态矛盾
                    binding.textLicenseHint.visibility = View.GONE
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                    render(binding)
                    onActivated()
                } else {
                    showHint(binding, activity, msg, true)
                }
            }
        }
    }

    fun render(binding: LayoutLicenseCardBinding) {
        val ctx = binding.root.context
        // The snapshot is null when no license is stored. Status is read separately, and both
        // drive the text below.
        val lic = LicenseManager.peekSnapshot(ctx)
        val status = LicenseManager.currentStatus(ctx)

        binding.textLicenseStatus.text = statusLabel(ctx, status)
        // 状态徽章：圆角底色随状态变化
        val d = ctx.resources.displayMetrics.density
        binding.textLicenseStatus.background = GradientDrawable().apply {
            cornerRadius = d * 8f
            setColor(ContextCompat.getColor(ctx, badgeColorRes(status)))
        }
        // Branches are tried in order. A null snapshot wins over every status, and a permanent
        // flag on the snapshot shows the permanent text even if the status differs. The
        // remaining-trial text is used only when no expiry text exists.
        binding.textLicenseExpiry.text = when {
            lic == null -> ctx.getString(R.string.license_expiry_null)
            status == LicenseManager.LicenseStatus.PERMANENT || lic.permanent ->
                ctx.getString(R.string.license_expiry_permanent)
            status == LicenseManager.LicenseStatus.OFFLINE_GRACE ->
                ctx.getString(R.string.license_expiry_offline_grace)
            status == LicenseManager.LicenseStatus.EXPIRED ->
                ctx.getString(R.string.license_expiry_expired)
            status == LicenseManager.LicenseStatus.REVOKED ->
                ctx.getString(R.string.license_expiry_revoked)
            !lic.expiresAtText.isNullOrBlank() ->
                ctx.getString(R.string.license_expiry_at, lic.expiresAtText)
            else -> ctx.getString(
                R.string.license_trial_left,
                LicenseManager.formatRemaining(ctx, LicenseManager.remainingSeconds(ctx))
            )
        }

        // A non-blank device code from the snapshot is preferred. Otherwise one is derived from
        // the device id.
        val deviceCode = lic?.deviceCode?.takeIf { it.isNotBlank() }
            ?: formatDeviceCode(NetworkUtils.getDeviceId(ctx))
        binding.textLicenseDevice.text = ctx.getString(R.string.license_device_code, deviceCode)
    }

    /**
     * Keeps at most the first 16 characters, upper-cases them with the root locale and joins
     * groups of four with dashes. For example, "abcd1234ef567890" becomes "ABCD-1234-EF56-7890",
     * "abc123" becomes "ABC1-23", and an empty id gives an empty code.
     */
    private fun formatDeviceCode(deviceId: String): String {
        val normalized = deviceId.take(16).uppercase(Locale.ROOT)
        return normalized.chunked(4).joinToString("-")
    }

    /** 把授权状态枚举映射到本地化文案（跟随当前语言）。 */
    private fun statusLabel(ctx: Context, status: LicenseManager.LicenseStatus): String = when (status) {
        LicenseManager.LicenseStatus.TRIAL -> ctx.getString(R.string.license_status_trial)
        LicenseManager.LicenseStatus.ACTIVE -> ctx.getString(R.string.license_status_active)
        LicenseManager.LicenseStatus.PERMANENT -> ctx.getString(R.string.license_status_permanent)
        LicenseManager.LicenseStatus.OFFLINE_GRACE -> ctx.getString(R.string.license_status_offline_grace)
        LicenseManager.LicenseStatus.EXPIRED -> ctx.getString(R.string.license_status_expired)
        LicenseManager.LicenseStatus.REVOKED -> ctx.getString(R.string.license_status_revoked)
        LicenseManager.LicenseStatus.UNKNOWN -> ctx.getString(R.string.license_status_unauthorized)
    }

    /** 状态 → 徽章底色（试用走紫、有效走绿、宽限走橙、无效走粉、未授权走次级字灰）。 */
    private fun badgeColorRes(status: LicenseManager.LicenseStatus): Int = when (status) {
        LicenseManager.LicenseStatus.TRIAL -> R.color.tech_purple
        LicenseManager.LicenseStatus.ACTIVE,
        LicenseManager.LicenseStatus.PERMANENT -> R.color.tech_green
        LicenseManager.LicenseStatus.OFFLINE_GRACE -> R.color.tech_orange
        LicenseManager.LicenseStatus.EXPIRED,
        LicenseManager.LicenseStatus.REVOKED -> R.color.tech_pink
        LicenseManager.LicenseStatus.UNKNOWN -> R.color.text_secondary_dark
    }

    /** 激活中：锁定按钮与输入框、按钮变灰并切换按钮文案。 */
    private fun setActivating(binding: LayoutLicenseCardBinding, active: Boolean) {
        binding.btnActivateLicense.isEnabled = !active
        binding.btnActivateLicense.alpha = if (active) 0.6f else 1f
        binding.editLicenseKey.isEnabled = !active
        binding.textActivateLabel.text = binding.root.context.getString(
            if (active) R.string.license_activating else R.string.license_activate
        )
    }

    /**
     * isError picks pink, otherwise secondary gray. The hint stays visible until a successful
     * activation hides it.
     */
    private fun showHint(binding: LayoutLicenseCardBinding, activity: Activity, message: String, isError: Boolean) {
        binding.textLicenseHint.text = message
        binding.textLicenseHint.setTextColor(
            ContextCompat.getColor(activity, if (isError) R.color.tech_pink else R.color.text_secondary_dark)
        )
        binding.textLicenseHint.visibility = View.VISIBLE
    }
}
