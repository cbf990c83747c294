/*
 * Plays a full-screen splash animation while preferences are loaded on a background thread, then
 * opens either the main screen or the license gate. The animation listener and the init coroutine
 * each set a flag on the main thread, and whichever finishes second starts the license check. A
 * 2000 ms timer starts the check anyway if init is slow. startLicenseCheck asks LicenseManager to
 * init and also arms a 5000 ms fallback, so resolveLicenseAndNavigate can run twice, and
 * isNavigating lets only the first call leave the screen.
 */
package com.example.shakeflashlight

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.shakeflashlight.databinding.ActivitySplashBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 启动页 Activity
 * 
 * 职责：
 * 1. 异步初始化配置数据
 * 2. 播放启动动画
 * 3. 启动授权检测
 * 4. 根据授权结果跳转主页或门禁页
 */
class SplashActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        // 在基类附加前交给语言包管理器处理
        LanguagePackManager.onPreAttachBaseContext(newBase)
        super.attachBaseContext(newBase)
    }

    private lateinit var binding: ActivitySplashBinding
    
    // 动画和初始化完成标志
    private var animationDone = false
    /**
     * Both flags are written only on the main thread, because lifecycleScope resumes on the main
     * dispatcher after withContext, so they need no synchronization.
     */
    private var initializationDone = false
    /**
     * Set by both navigate methods before they start an activity; once true, later navigation
     * calls and the 2000 ms wait callback do nothing.
     */
    private var isNavigating = false
    /**
     * Both completion callbacks and the wait timer may call startLicenseCheck, and this flag lets
     * only the first call proceed.
     */
    private var licenseCheckStarted = false
    
    /**
     * Main-looper handler for the wait timer and the license fallback timer; onDestroy clears it.
     */
    private val handler = Handler(Looper.getMainLooper())
    
    companion object {
        private const val MIN_ANIMATION_DURATION = 3000L  // 动画至少播放3秒
        private const val MAX_ANIMATION_DURATION = 5000L  // 动画最多播放5秒
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLogger.i("App", "启动页显示, 启动来源=用户手动")
        
        // ViewBinding
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // 设置全屏
        setupFullscreen()
        
        // 设置动画监听器
        binding.splashView.setOnAnimationCompleteListener {
            onAnimationComplete()
        }
        
        // 延迟一帧再开始动画，确保View完全布局
        binding.splashView.post {
            binding.splashView.startAnimation()
        }
        
        // 异步初始化
        performInitialization()
    }
    
    /**
     * 异步初始化配置数据
     */
    private fun performInitialization() {
        // lifecycleScope cancels this coroutine when the activity is destroyed, so
        // onInitializationComplete does not run after that.
        lifecycleScope.launch {
            val startTime = System.currentTimeMillis()
            
            // 在后台线程执行初始化
            withContext(Dispatchers.IO) {
                // 1. 初始化 PrefsHelper（预加载配置）
                val prefs = PrefsHelper.getInstance(this@SplashActivity)
                
                // 读取常用配置（触发SharedPreferences加载）
                prefs.isAutoStartEnabled
                prefs.sensitivity
                prefs.brightness
                prefs.isServiceEnabled
                
                AppLogger.i("Splash", "Initialization started")
            }
            
            val initTime = System.currentTimeMillis() - startTime
            AppLogger.i("Splash", "Initialization completed in ${initTime}ms")
            
            // 标记初始化完成
            onInitializationComplete()
        }
    }
    
    /**
     * 初始化完成回调
     */
    private fun onInitializationComplete() {
        initializationDone = true
        // 动画未播完时由 onAnimationComplete 开始授权检测，保证动画至少播放完一轮
        if (animationDone) startLicenseCheck()
    }
    
    /**
     * 动画完成回调
     */
    private fun onAnimationComplete() {
        animationDone = true
        
        // 如果初始化已完成，可以开始授权检测
        if (initializationDone) {
            startLicenseCheck()
        } else {
            // 否则等待初始化完成，但设置最大等待时间
            handler.postDelayed({
                // Fires 2000 ms (5000 - 3000) after the animation ends if init has not finished
                // yet; a later onInitializationComplete then finds licenseCheckStarted set and
                // returns.
                if (!isNavigating) {
                    startLicenseCheck()
                }
            }, MAX_ANIMATION_DURATION - MIN_ANIMATION_DURATION)
        }
    }
    
    /**
     * 开始授权检测
     */
    private fun startLicenseCheck() {
        if (licenseCheckStarted) {
            return
        }
        licenseCheckStarted = true

        // 超时兜底：授权回调迟迟未到时也继续跳转
        handler.postDelayed(
            {
                // If the LicenseManager callback has already navigated, isNavigating turns this
                // timer call into a no-op.
                resolveLicenseAndNavigate()
            },
            5000L
        )

        // Its callback and the 5000 ms timer both lead to resolveLicenseAndNavigate, and whichever
        // runs first chooses the target.
        LicenseManager.init(this) {
            resolveLicenseAndNavigate()
        }
    }

    private fun resolveLicenseAndNavigate() {
        // Skips the work after finish() or destruction, and on whichever of the two calls from
        // startLicenseCheck comes second.
        if (isFinishing || isDestroyed || isNavigating) {
            return
        }

        // canUse is read when this runs, so if the timer wins, the decision reflects whatever
        // state LicenseManager has reached by then.
        if (LicenseManager.canUse(this)) {
            navigateToMain()
        } else {
            navigateToLicenseGate()
        }
    }

    private fun navigateToLicenseGate() {
        if (isNavigating) {
            return
        }
        isNavigating = true
        AppLogger.w("Splash", "授权校验未通过，进入门禁页")
        startActivity(Intent(this, LicenseGateActivity::class.java))
        // Finishing right after the start keeps the splash off the back stack, so Back from the
        // gate does not return here.
        finish()
    }

    /**
     * 跳转到主页
     */
    private fun navigateToMain() {
        if (isNavigating) return
        isNavigating = true
        
        val intent = Intent(this, MainActivity::class.java)
        
        // 使用Activity转场动画（Android 14+使用新API）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // overrideActivityTransition only covers transitions of this activity itself, so the
            // fade travels with the start of the new page.
            startActivity(intent, ActivityOptions.makeCustomAnimation(
                this,
                android.R.anim.fade_in,
                android.R.anim.fade_out
            ).toBundle())
        } else {
            // Before Android 14 the fade is requested through overridePendingTransition, which
            // applies to the transition just started.
            startActivity(intent)
            @Suppress("DEPRECATION")
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
        
        finish()
    }
    
    /**
     * 设置全屏显示
     */
    private fun setupFullscreen() {
        // Android 11 and later hide the bars through WindowInsetsController and let a swipe show
        // them briefly; older versions use the deprecated system UI flags plus FLAG_FULLSCREEN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.let { controller ->
                controller.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        AppLogger.d("App", "启动页销毁")
        // A null token removes every pending runnable, including the 2000 ms wait and the 5000 ms
        // fallback, so neither navigates from a destroyed activity.
        handler.removeCallbacksAndMessages(null)
    }
}
