/*
 * Blocks entry to the app until a license is usable. It shows the shared license card with the
 * get-key button, re-renders it on every resume, and moves on to MainActivity once activation or a
 * retry check succeeds. Back presses send the task to the background instead of closing the
 * screen. Retry disables its own button, asks LicenseManager to refresh or initialize, and on
 * callback restores the button and re-renders the card.
 */
package com.example.shakeflashlight

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.example.shakeflashlight.databinding.ActivityLicenseGateBinding

/** 授权拦截页：未授权时在此激活或「重新检测」。 */
class LicenseGateActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLicenseGateBinding

    /**
     * LanguagePackManager receives the base context before super.attachBaseContext attaches it.
     */
    override fun attachBaseContext(newBase: Context) {
        LanguagePackManager.onPreAttachBaseContext(newBase)
        super.attachBaseContext(newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLicenseGateBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 返回键只把任务退到后台，不离开拦截页
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                moveTaskToBack(true)
            }
        })

        // A successful activation from the card goes straight to enterMain.
        LicenseCardBinder.bind(binding.licenseCard, this, showGetKey = true) { enterMain() }

        binding.textRetry.setOnClickListener { retryCheck() }
    }

    override fun onResume() {
        super.onResume()
        // Re-rendering picks up license changes made while the screen was in the background.
        LicenseCardBinder.render(binding.licenseCard)
    }

    private fun retryCheck() {
        binding.textRetry.isEnabled = false
        binding.textRetry.alpha = 0.6f

        // 已有本地授权快照 → 强制 refresh；没有 → init
        val hasEvidence = LicenseManager.peekSnapshot(this) != null
        // Results are ignored once the activity is finishing or destroyed. A success leaves the
        // screen only if canUse agrees. A success with canUse false just leaves the re-rendered
        // card, with no toast.
        val done: (Boolean) -> Unit = { ok ->
            if (!isFinishing && !isDestroyed) {
                binding.textRetry.isEnabled = true
                binding.textRetry.alpha = 1f
                LicenseCardBinder.render(binding.licenseCard)
                when {
                    // 检测成功且可用 → 进入主页
                    ok && LicenseManager.canUse(this) -> enterMain()
                    !ok -> Toast.makeText(
                        this,
                        getString(R.string.license_gate_check_failed),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        if (hasEvidence) LicenseManager.refresh(this, force = true, callback = done)
        else LicenseManager.init(this, done)
    }

    /**
     * The guard stops a late callback from starting MainActivity again after finish. finish
     * removes the gate from the back stack.
     */
    private fun enterMain() {
        if (isFinishing || isDestroyed) return
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
