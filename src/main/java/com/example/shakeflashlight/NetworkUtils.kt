package com.example.shakeflashlight

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import java.lang.ref.WeakReference
import java.security.MessageDigest

/**
 * 网络与设备工具类
 * 提供网络状态检测、设备 ID 生成等基础能力
 */
object NetworkUtils {

    /** Lazily computed device ID, cached to avoid repeated SHA-256 computation */
    private val deviceIdHolder = DeviceIdHolder()

    fun getDeviceId(context: Context): String = deviceIdHolder.get(context)

    /**
     * 检查网络是否可用
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        // Only the capability the active network declares is checked, and no request is made.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * 检查是否 Wi-Fi 网络
     */
    fun isWifi(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /**
     * 延迟计算的设备 ID 持有者（线程安全，缓存 Context 的弱引用防止泄漏）
     */
    private class DeviceIdHolder {
        @Volatile
        private var contextRef: WeakReference<Context>? = null

        /**
         * This is computed once, from the context stored by the first get. If that reference is
         * empty, "unknown" is kept for the whole process. lazy is synchronized by default.
         */
        private val cached: String by lazy {
            val ctx = contextRef?.get()
            if (ctx != null) computeDeviceId(ctx) else fallback()
        }

        fun get(context: Context): String {
            // Double-checked so only the first context is stored. applicationContext avoids
            // holding an Activity.
            if (contextRef == null) {
                synchronized(this) {
                    if (contextRef == null) {
                        contextRef = WeakReference(context.applicationContext)
                    }
                }
            }
            return cached
        }

        private fun fallback(): String = "unknown"

        private fun computeDeviceId(context: Context): String {
            // A null ANDROID_ID hashes the string "unknown", giving the same id on every such
            // device.
            val androidId = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ANDROID_ID
            ) ?: "unknown"
            val digest = MessageDigest.getInstance("SHA-256")
            val hash = digest.digest(androidId.toByteArray())
            // The 32 digest bytes at two hex digits each give a 64-character lowercase id.
            return hash.joinToString("") { "%02x".format(it) }
        }
    }
}
