/*
 * Drives a home-screen widget with a single button and a timer that starts, resumes or ends a
 * timed session. Each render asks PoopWidgetSessionStore whether a session is running or merely
 * ongoing, then sets the button icon, the click broadcast and the chronometer to match. Button
 * taps come back to onReceive as ACTION_START or ACTION_STOP. Work then moves to an IO coroutine
 * that checks privacy acceptance before touching the session store. Every path ends by refreshing
 * all widgets. A successful stop opens MainActivity with the measured duration.
 */
package me.brirenor.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.widget.RemoteViews
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import me.brirenor.app.MainActivity
import me.brirenor.app.R
import me.brirenor.app.data.repository.UserRepository
import me.brirenor.app.session.CheckinTimerController

/**
 * 单格：大播放/停止按钮 + 计时器。
 * 有进行中记录（含已暂停）时：点播放发开始以续计时。
 * 无记录时：点播放开始新计时。
 */
class PoopQuick2x1WidgetProvider : AppWidgetProvider() {

    /**
     * Each widget id gets its own RemoteViews built from the application context, so the views
     * never hold a short-lived receiver context.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val app = context.applicationContext
        for (widgetId in appWidgetIds) {
            appWidgetManager.updateAppWidget(widgetId, buildRemoteViews(app, widgetId))
        }
    }

    /**
     * A resize or other option change rebuilds only the affected widget; newOptions is not read,
     * so the layout is the same at any size.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?,
    ) {
        val app = context.applicationContext
        appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(app, appWidgetId))
    }

    /**
     * Only the two custom actions are handled here; any other action falls through to
     * AppWidgetProvider, which dispatches onUpdate, onAppWidgetOptionsChanged and the rest.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        when (intent.action) {
            ACTION_START -> {
                // goAsync keeps the broadcast alive after onReceive returns; pending.finish must
                // run exactly once, which is why it sits in the finally block.
                val pending = goAsync()
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    try {
                        handleStart(app)
                    } finally {
                        // Refreshing in finally redraws the widgets even when the handler returned
                        // early or threw, so the button never stays in a stale state.
                        PoopWidgets.refreshAll(app)
                        pending.finish()
                    }
                }
            }
            ACTION_STOP -> {
                val pending = goAsync()
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    try {
                        handleStop(app)
                    } finally {
                        PoopWidgets.refreshAll(app)
                        pending.finish()
                    }
                }
            }
            else -> super.onReceive(context, intent)
        }
    }

    /**
     * Takes the current value of the privacy flow once; when it is not accepted, no session is
     * created and the user only sees a toast.
     */
    private suspend fun handleStart(context: Context) {
        val privacyOk = UserRepository(context).privacyPolicyAccepted.first()
        if (!privacyOk) {
            // The coroutine runs on Dispatchers.IO, and a Toast must be shown from the main
            // thread.
            withContext(Dispatchers.Main) {
                Toast.makeText(context, context.getString(R.string.widget_toast_privacy), Toast.LENGTH_SHORT).show()
            }
            return
        }
        PoopWidgetSessionStore.startSession(context)
    }

    /**
     * Checks privacy first, then requires a running session; a paused session reports isRunning
     * false here and gets the "no session" toast.
     */
    private suspend fun handleStop(context: Context) {
        val privacyOk = UserRepository(context).privacyPolicyAccepted.first()
        if (!privacyOk) {
            withContext(Dispatchers.Main) {
                Toast.makeText(context, context.getString(R.string.widget_toast_privacy), Toast.LENGTH_SHORT).show()
            }
            return
        }
        if (!PoopWidgetSessionStore.isRunning(context)) {
            withContext(Dispatchers.Main) {
                Toast.makeText(context, context.getString(R.string.widget_toast_no_session), Toast.LENGTH_SHORT).show()
            }
            return
        }
        // The returned seconds are forwarded to MainActivity as an extra, so this call must finish
        // before the activity is launched.
        val seconds = CheckinTimerController.endRunningSessionForQuickStop(context)
        withContext(Dispatchers.Main) {
            context.startActivity(
                Intent(context, MainActivity::class.java).apply {
                    // NEW_TASK is required to start an activity from a non-activity context;
                    // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top instead
                    // of stacking a new copy.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra(MainActivity.EXTRA_FROM_QUICK_WIDGET_STOP, true)
                    putExtra(MainActivity.EXTRA_QUICK_WIDGET_DURATION_SEC, seconds)
                },
            )
        }
    }

    companion object {
        /**
         * These strings are the only actions onReceive acts on; the click intents below set them
         * on an explicit intent to this class.
         */
        val ACTION_START = "me.brirenor.app.widget.ACTION_QUICK_2X1_START"
        val ACTION_STOP = "me.brirenor.app.widget.ACTION_QUICK_2X1_STOP"
        /**
         * Separate request codes give the start and stop buttons separate PendingIntent entries,
         * so FLAG_UPDATE_CURRENT on one never overwrites the other.
         */
        private const val REQ_START = 310
        private const val REQ_STOP = 311

        /**
         * Redraws every placed instance of this provider from outside a broadcast; with no widgets
         * placed it returns without building any views.
         */
        fun updateAllWidgets(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, PoopQuick2x1WidgetProvider::class.java),
            )
            if (ids.isEmpty()) return
            for (id in ids) {
                appWidgetManager.updateAppWidget(id, buildRemoteViews(context, id))
            }
        }

        /**
         * Chooses one of three states: running takes priority over hasSession, so a running
         * session always shows stop, even though it also counts as ongoing.
         */
        private fun buildRemoteViews(context: Context, appWidgetId: Int): RemoteViews {
            val app = context.applicationContext
            val views = RemoteViews(app.packageName, R.layout.widget_poop_quick_2x1)
            val running = PoopWidgetSessionStore.isRunning(app)
            val hasSession = PoopWidgetSessionStore.hasOngoingSession(app)

            views.setContentDescription(
                R.id.widget_quick_chronometer,
                app.getString(R.string.widget_timer_content_desc),
            )

            // Chronometer bases use the elapsedRealtime clock, and the display is now minus base;
            // for example, a base 90000 ms before now shows 01:30.
            val chronometerBase = PoopWidgetSessionStore.chronometerBase(app)
            when {
                running -> {
                    views.setImageViewResource(R.id.widget_quick_main_btn, R.drawable.ic_widget_stop)
                    views.setInt(R.id.widget_quick_main_btn, "setBackgroundResource", R.drawable.widget_circle_stop)
                    views.setContentDescription(
                        R.id.widget_quick_main_btn,
                        app.getString(R.string.widget_quick_stop_desc),
                    )
                    // started = true makes the chronometer tick on its own, without further widget
                    // updates.
                    views.setChronometer(R.id.widget_quick_chronometer, chronometerBase, null, true)
                    views.setOnClickPendingIntent(
                        R.id.widget_quick_main_btn,
                        pendingBroadcast(
                            app,
                            REQ_STOP,
                            Intent(app, PoopQuick2x1WidgetProvider::class.java).setAction(ACTION_STOP),
                        ),
                    )
                }
                // A paused session shows play, and the tap sends ACTION_START, so resuming and
                // starting go through the same handleStart path.
                hasSession -> {
                    views.setImageViewResource(R.id.widget_quick_main_btn, R.drawable.ic_widget_play)
                    views.setInt(R.id.widget_quick_main_btn, "setBackgroundResource", R.drawable.widget_circle_start)
                    views.setContentDescription(
                        R.id.widget_quick_main_btn,
                        app.getString(R.string.widget_quick_resume_desc),
                    )
                    // started = false freezes the display at the value derived from the stored
                    // base when the views were built.
                    views.setChronometer(R.id.widget_quick_chronometer, chronometerBase, null, false)
                    views.setOnClickPendingIntent(
                        R.id.widget_quick_main_btn,
                        pendingBroadcast(
                            app,
                            REQ_START,
                            Intent(app, PoopQuick2x1WidgetProvider::class.java).setAction(ACTION_START),
                        ),
                    )
                }
                else -> {
                    views.setImageViewResource(R.id.widget_quick_main_btn, R.drawable.ic_widget_play)
                    views.setInt(R.id.widget_quick_main_btn, "setBackgroundResource", R.drawable.widget_circle_start)
                    views.setContentDescription(
                        R.id.widget_quick_main_btn,
                        app.getString(R.string.widget_quick_start_desc),
                    )
                    // A base equal to now makes the idle timer read zero.
                    views.setChronometer(R.id.widget_quick_chronometer, SystemClock.elapsedRealtime(), null, false)
                    views.setOnClickPendingIntent(
                        R.id.widget_quick_main_btn,
                        pendingBroadcast(
                            app,
                            REQ_START,
                            Intent(app, PoopQuick2x1WidgetProvider::class.java).setAction(ACTION_START),
                        ),
                    )
                }
            }
            return views
        }

        private fun pendingBroadcast(context: Context, requestCode: Int, intent: Intent): PendingIntent {
            // Limiting the intent to this app's package keeps the broadcast inside the app;
            // FLAG_IMMUTABLE is required on newer Android versions and stops the system from
            // filling in the intent.
            intent.setPackage(context.packageName)
            return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
    }
}
