package me.brirenor.app.overlay

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import me.brirenor.app.R

/**
 * 控制「便便计时」前台服务通知，会话运行时展示计时。
 */
object PoopSessionOverlayController {

    const val CHANNEL_ID = "poop_session_timer"

    const val NOTIFICATION_ID = 9101

    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Because of this early return, later locale changes never update the channel's name or
        // description.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val ch = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.channel_poop_session_name),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = context.getString(R.string.channel_poop_session_desc)
            setShowBadge(false)
        }
        nm.createNotificationChannel(ch)
    }

    /**
     * @param durationSeconds 当前计时秒数
     */
    fun start(context: Context, durationSeconds: Int) {
        val app = context.applicationContext
        // The channel must exist before the service posts its foreground notification.
        ensureChannel(app)
        val intent = Intent(app, PoopSessionOverlayService::class.java).apply {
            // This key must match the one the service reads.
            putExtra("extra_duration_seconds", durationSeconds)
        }
        // On API 26+ the started service must call startForeground promptly.
        ContextCompat.startForegroundService(app, intent)
    }

    /** 取消计时通知并 stopService（即便当前无该 service）。 */
    fun stop(context: Context) {
        // Cancels the notification directly as well as stopping the service; both calls are
        // harmless when nothing is running.
        val app = context.applicationContext
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .cancel(NOTIFICATION_ID)
        app.stopService(Intent(app, PoopSessionOverlayService::class.java))
    }
}
