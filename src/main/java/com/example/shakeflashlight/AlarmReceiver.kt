/*
 * Keeps a background service alive through a self-rescheduling alarm chain. Each time the
 * broadcast fires, the receiver restarts FlashlightService if it is not running, may run an
 * announcement check, then arms the next keep-alive alarm. There are two alarm slots, told apart
 * by request code: a recurring keep-alive and a one-shot restart. Both deliver the same action to
 * this receiver, so onReceive handles them identically. Turning the service off in preferences
 * breaks the chain, because the receiver then cancels both slots and does not reschedule.
 */
package com.example.shakeflashlight

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * 保活闹钟广播接收器
 * 定期检查服务是否在运行，如果不在则重新启动
 */
class AlarmReceiver : BroadcastReceiver() {

    companion object {
        /**
         * 设置下次保活闹钟
         */
        fun scheduleNextKeepAlive(context: Context) {
            // A missing system service, or one that is not an AlarmManager, makes scheduling a
            // silent no-op.
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val pendingIntent = createPendingIntent(context)
            // The trigger time is wall-clock time to match RTC_WAKEUP, which wakes the device at
            // that moment.
            val triggerTime = System.currentTimeMillis() + Constants.KEEP_ALIVE_INTERVAL_MS
            // setAndAllowWhileIdle：闲置时也能触发闹钟，但允许系统批处理合并闹钟以节省电量
            // 不受精确闹钟权限（SCHEDULE_EXACT_ALARM）限制，无需跳转系统权限页
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerTime,
                pendingIntent
            )
            AppLogger.d("Alarm", "保活闹钟已设置，下次触发时间：$triggerTime")
        }

        /**
         * 设置一次性重启闹钟（5秒后触发）
         */
        fun scheduleRestart(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            // The restart request code lets this one-shot alarm live beside the keep-alive alarm
            // instead of replacing it.
            val pendingIntent = createPendingIntent(context, Constants.REQUEST_CODE_RESTART)
            val triggerTime = System.currentTimeMillis() + Constants.RESTART_DELAY_MS
            // setExactAndAllowWhileIdle：精确重启，需要 SCHEDULE_EXACT_ALARM 权限
            // 若权限被拒绝则退化为 setAndAllowWhileIdle，避免 SecurityException 崩溃
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerTime,
                    pendingIntent
                )
                AppLogger.w("Alarm", "无精确闹钟权限，重启闹钟退化为非精确触发")
            } else {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerTime,
                    pendingIntent
                )
            }
            AppLogger.d("Alarm", "重启闹钟已设置，将在 5000ms 后触发")
        }

        /**
         * 取消所有保活/重启闹钟
         */
        fun cancelAlarm(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            // 同时取消保活闹钟和重启闹钟，防止重复触发
            alarmManager.cancel(createPendingIntent(context, Constants.REQUEST_CODE_KEEP_ALIVE))
            alarmManager.cancel(createPendingIntent(context, Constants.REQUEST_CODE_RESTART))
            AppLogger.d("Alarm", "保活/重启闹钟已取消")
        }

        private fun createPendingIntent(context: Context, requestCode: Int = Constants.REQUEST_CODE_KEEP_ALIVE): PendingIntent {
            val intent = Intent(context, AlarmReceiver::class.java).apply {
                action = Constants.ACTION_RESTART_SERVICE
            }
            // 区分保活/重启使用不同 requestCode，避免 PendingIntent 互相更新覆盖
            return PendingIntent.getBroadcast(
                context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // Any other action, or a null intent, is ignored because both alarm intents carry this
        // action.
        if (intent?.action != Constants.ACTION_RESTART_SERVICE) return
        val appContext = context.applicationContext

        // 检查用户是否已禁用服务
        val prefs = PrefsHelper.getInstance(appContext)
        if (!prefs.isServiceEnabled) {
            AppLogger.d("Alarm", "保活闹钟触发但服务已禁用，取消后续闹钟")
            cancelAlarm(appContext)
            // Returning before scheduleNextKeepAlive is what ends the alarm chain.
            return
        }

        // 检查服务是否在运行
        if (!FlashlightService.isRunning()) {
            AppLogger.w("Alarm", "保活检查：服务未运行，正在重新启动")
            FlashlightService.startService(appContext)
        } else {
            AppLogger.d("Alarm", "保活检查：服务正常运行中")
        }

        // 授权用户才检查公告
        if (LicenseManager.canUse(appContext)) {
            AnnouncementManager.check(appContext)
        }

        // 重新设置下一个保活闹钟
        scheduleNextKeepAlive(appContext)
    }
}
