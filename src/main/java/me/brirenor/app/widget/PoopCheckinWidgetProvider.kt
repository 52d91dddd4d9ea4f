/*
 * Runs a home-screen widget that starts a timed session and ends it when the user taps one of
 * seven Bristol-type buttons. Taps arrive as broadcasts in onReceive. Start intents, and finish
 * intents with a valid type, go to coroutines on Dispatchers.IO while goAsync keeps the broadcast
 * open; afterwards every widget is refreshed through PoopWidgets.refreshAll. Finishing ends the
 * timer through CheckinTimerController, saves a CheckinRecord, recomputes aggregates and awards
 * points. buildRemoteViews picks one of three layouts by widget width, links every button to a
 * PendingIntent, and reads session state from PoopWidgetSessionStore.
 */
package me.brirenor.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.os.SystemClock
import android.widget.RemoteViews
import android.widget.Toast

import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.brirenor.app.R
import me.brirenor.app.data.model.CheckinRecord
import me.brirenor.app.data.repository.CheckinRepository
import me.brirenor.app.data.repository.UserRepository
import me.brirenor.app.session.CheckinTimerController

class PoopCheckinWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        val app = context.applicationContext
        // Each id gets a layout chosen from its own size options, so widgets of different sizes
        // can show different layouts at the same time.
        for (id in appWidgetIds) {
            appWidgetManager.updateAppWidget(id, buildRemoteViews(app, appWidgetManager, id))
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        val app = context.applicationContext
        // Resizing changes the width options, so the views are rebuilt and may switch between the
        // tall, compact and full layouts.
        appWidgetManager.updateAppWidget(
            appWidgetId,
            buildRemoteViews(app, appWidgetManager, appWidgetId),
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        val applicationContext = context.applicationContext
        when (intent.action) {
            ACTION_START -> {
                // The finally block runs refreshAll before pending.finish(), so the widget is
                // redrawn and the broadcast is released even when handleStart throws.
                val pending = goAsync()
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    try {
                        handleStart(applicationContext)
                    } finally {
                        PoopWidgets.refreshAll(applicationContext)
                        pending.finish()
                    }
                }
            }
            ACTION_FINISH -> {
                val bristol = intent.getIntExtra(EXTRA_BRISTOL, 0)
                // A missing extra reads as 0, so it fails this range check and, like any value
                // outside 1..7, goes to the base onReceive without saving anything.
                if (bristol in 1..7) {
                    val pending = goAsync()
                    CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                        try {
                            handleFinish(applicationContext, bristol)
                        } finally {
                            PoopWidgets.refreshAll(applicationContext)
                            pending.finish()
                        }
                    }
                } else {
                    super.onReceive(context, intent)
                }
            }
            else -> super.onReceive(context, intent)
        }
    }

    private suspend fun handleStart(context: Context) {
        val userRepository = UserRepository(context)
        // Until the privacy policy is accepted no session is started; the toast is posted on
        // Dispatchers.Main because this coroutine runs on IO.
        if (!userRepository.privacyPolicyAccepted.first()) {
            withContext(Dispatchers.Main) {
                Toast.makeText(context, context.getString(R.string.widget_toast_privacy), Toast.LENGTH_SHORT).show()
            }
            return
        }
        PoopWidgetSessionStore.startSession(context)
    }

    private suspend fun handleFinish(context: Context, bristolType: Int) {
        val userRepository = UserRepository(context)
        if (!userRepository.privacyPolicyAccepted.first()) {
            withContext(Dispatchers.Main) {
                Toast.makeText(context, context.getString(R.string.widget_toast_privacy), Toast.LENGTH_SHORT).show()
            }
            return
        }
        // With no ongoing session there is nothing to time, so a type tap only shows a toast.
        if (!PoopWidgetSessionStore.hasOngoingSession(context)) {
            withContext(Dispatchers.Main) {
                Toast.makeText(context, context.getString(R.string.widget_toast_no_session), Toast.LENGTH_SHORT).show()
            }
            return
        }

        val repo = CheckinRepository(context)
        // ensureMigrated runs before the timer is ended and the record is inserted.
        repo.ensureMigrated()

        // The returned length in seconds becomes the record's duration.
        val durationSec = CheckinTimerController.endRunningSessionForQuickStop(context)

        // Date and time come from the device clock in its default zone: ISO yyyy-MM-dd and 24-hour
        // HH:mm.
        val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
        val note = widgetHealthTipForBristol(context.resources, bristolType)
        val checkin = CheckinRecord(
            date = today,
            time = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")),
            bristolType = bristolType,
            duration = durationSec,
            aiAnalysis = note,
            source = "WIDGET",
        )
        repo.insertCheckin(checkin)
        // This runs after the insert and before the profile read below, which takes currentStreak
        // for the streak bonus.
        repo.computeAndPersistAggregates(userRepository)

        val profile = userRepository.userProfile.first()
        val todayStreak = profile.currentStreak
        // Points are a base of 10, plus 2 for type 4, plus 2 for a non-null note, plus a streak
        // bonus. For example, type 4 with streak 14 gives 10+2+2+20 = 34, and type 1 with streak
        // 30 gives 10+2+100 = 112.
        var pointsEarned = 0
        if (bristolType == 4) pointsEarned += 2
        pointsEarned += 10
        // widgetHealthTipForBristol always returns a String, so this bonus applies to every widget
        // check-in.
        if (checkin.aiAnalysis != null) pointsEarned += 2
        if (todayStreak > 0) {
            // The 30 check comes first, so a streak such as 210, which is a multiple of both 30
            // and 7, gets 100 and not 20; a streak of 0 gets no bonus.
            if (todayStreak % 30 == 0) {
                pointsEarned += 100
            } else if (todayStreak % 7 == 0) {
                pointsEarned += 20
            }
        }
        userRepository.addPoints(pointsEarned)

        withContext(Dispatchers.Main) {
            Toast.makeText(
                context,
                context.getString(R.string.widget_toast_saved, pointsEarned),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    companion object {
        val ACTION_START = "me.brirenor.app.widget.ACTION_POOP_START"
        val ACTION_FINISH = "me.brirenor.app.widget.ACTION_POOP_FINISH"
        const val EXTRA_BRISTOL = "bristol"

        /** 宽度不超过此值时用 tall layout。 */
        private const val TALL_TYPES_MAX_WIDTH_DP = 124
        /** 宽度达到此值用完整 layout；[TALL_TYPES_MAX_WIDTH_DP]～该值用 compact layout。 */
        private const val SINGLE_ROW_MIN_WIDTH_DP = 332

        /**
         * The start button uses 100 and type buttons use 201..207. Finish intents differ only in
         * their extra, so without distinct codes they would match one PendingIntent, and
         * FLAG_UPDATE_CURRENT would let the last type overwrite the others.
         */
        private const val REQ_START = 100
        private const val REQ_TYPE_BASE = 200

        /**
         * Index t-1 holds the view for Bristol type t.
         */
        private val typeViewIds = intArrayOf(
            R.id.widget_type_1,
            R.id.widget_type_2,
            R.id.widget_type_3,
            R.id.widget_type_4,
            R.id.widget_type_5,
            R.id.widget_type_6,
            R.id.widget_type_7,
        )

        /**
         * Rebuilds every placed instance of this provider from any caller; returns early when none
         * is on the home screen.
         */
        fun updateAllWidgets(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val component = ComponentName(context, PoopCheckinWidgetProvider::class.java)
            val ids = appWidgetManager.getAppWidgetIds(component)
            if (ids.isEmpty()) return
            for (id in ids) {
                appWidgetManager.updateAppWidget(id, buildRemoteViews(context, appWidgetManager, id))
            }
        }

        /** 只按宽度选 RemoteViews。 */
        private fun spanWidthDpForLayout(options: Bundle): Int {
            // Missing options read as 0. If both widths are set and minW is above 96, the result
            // is minW when maxW is at most 96, or else the smaller of the two; otherwise it is
            // maxW. For example, minW 110 with maxW 300 gives 110, while minW 80 with maxW 300
            // gives 300.
            val minW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
            val maxW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
            if (minW > 0 && maxW > 0) {
                return if (minW > 96) {
                    if (maxW <= 96) minW else min(minW, maxW)
                } else {
                    maxW
                }
            }
            if (maxW > 0) return maxW
            if (minW > 0) return minW
            // With no width known, 999 exceeds SINGLE_ROW_MIN_WIDTH_DP, so the full layout is
            // chosen.
            return 999
        }

        private fun layoutIdForWidget(appWidgetManager: AppWidgetManager, appWidgetId: Int): Int {
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            val w = spanWidthDpForLayout(options)
            // Widths up to 124 get tall, 125 to 331 get compact, and 332 and above get full.
            return when {
                w <= TALL_TYPES_MAX_WIDTH_DP -> R.layout.widget_poop_checkin_tall
                w < SINGLE_ROW_MIN_WIDTH_DP -> R.layout.widget_poop_checkin_compact
                else -> R.layout.widget_poop_checkin
            }
        }

        private fun buildRemoteViews(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): RemoteViews {
            val app = context.applicationContext
            val layoutId = layoutIdForWidget(appWidgetManager, appWidgetId)
            val views = RemoteViews(app.packageName, layoutId)

            // An ongoing session uses the stored chronometer base, and its clock ticks only while
            // running is true.
            val running = PoopWidgetSessionStore.isRunning(app)
            val hasOngoing = PoopWidgetSessionStore.hasOngoingSession(app)

            views.setContentDescription(
                R.id.widget_chronometer,
                app.getString(R.string.widget_timer_content_desc),
            )
            for (i in 1..7) {
                views.setContentDescription(
                    typeViewIds[i - 1],
                    app.getString(R.string.widget_type_content_desc, i),
                )
            }

            val startIntent = Intent(app, PoopCheckinWidgetProvider::class.java).setAction(ACTION_START)
            val startPending = pendingBroadcast(app, REQ_START, startIntent)
            views.setOnClickPendingIntent(R.id.widget_btn_start, startPending)

            for (t in 1..7) {
                val i = Intent(app, PoopCheckinWidgetProvider::class.java)
                    .setAction(ACTION_FINISH)
                    .putExtra(EXTRA_BRISTOL, t)
                val pi = pendingBroadcast(app, REQ_TYPE_BASE + t, i)
                views.setOnClickPendingIntent(typeViewIds[t - 1], pi)
            }

            // Flipper child 1 is shown during an ongoing session and child 0 otherwise.
            if (hasOngoing) {
                val base = PoopWidgetSessionStore.chronometerBase(app)
                views.setChronometer(R.id.widget_chronometer, base, null, running)
                views.setInt(R.id.widget_start_flipper, "setDisplayedChild", 1)
            } else {
                // With no session, the base is now and the clock is stopped, so it shows zero
                // elapsed time.
                views.setChronometer(R.id.widget_chronometer, SystemClock.elapsedRealtime(), null, false)
                views.setInt(R.id.widget_start_flipper, "setDisplayedChild", 0)
            }

            return views
        }

        /** 广播 PendingIntent，显式限定到本应用包名。 */
        private fun pendingBroadcast(context: Context, requestCode: Int, intent: Intent): PendingIntent {
            // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, and
            // FLAG_IMMUTABLE stops the widget host from filling in the intent.
            intent.setPackage(context.packageName)
            return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        /**
         * Types 1–2 and 6–7 share one string each; the default is reached only for values outside
         * 1..7, which onReceive filters out before handleFinish.
         */
        private fun widgetHealthTipForBristol(res: Resources, type: Int): String = when (type) {
            1, 2 -> res.getString(R.string.ai_analysis_hard)
            3 -> res.getString(R.string.ai_analysis_3)
            4 -> res.getString(R.string.ai_analysis_4)
            5 -> res.getString(R.string.ai_analysis_5)
            6, 7 -> res.getString(R.string.ai_analysis_soft)
            else -> res.getString(R.string.ai_analysis_default)
        }
    }
}
