package me.brirenor.app.overlay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import me.brirenor.app.MainActivity

class PoopTimerActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // Ignores other actions and a null intent.
        if (intent?.action != ACTION_PAUSE_TIMER) return
        val bridged = PoopTimerActionBridge.toggleTimerFromNotification
        if (bridged != null) {
            bridged.invoke()
        } else {
            // With no in-process handler, MainActivity is launched with an extra asking it to
            // toggle the timer.
            val app = context.applicationContext
            app.startActivity(
                Intent(app, MainActivity::class.java).apply {
                    // NEW_TASK is required when starting from a receiver context; SINGLE_TOP
                    // reuses an instance already on top.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra(MainActivity.EXTRA_TOGGLE_FROM_NOTIFICATION, true)
                },
            )
        }
    }

    companion object {
        const val ACTION_PAUSE_TIMER = "me.brirenor.app.action.PAUSE_POOP_TIMER"
    }
}
