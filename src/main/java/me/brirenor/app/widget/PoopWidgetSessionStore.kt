/*
 * Gives the widgets and the tile one entry point to the check-in session. Reads go to
 * CheckinActiveSessionStore with the application context. Starting and clearing go to
 * CheckinTimerController.
 */
package me.brirenor.app.widget

import android.content.Context
import me.brirenor.app.session.CheckinActiveSessionStore
import me.brirenor.app.session.CheckinTimerController

object PoopWidgetSessionStore {
    fun isRunning(ctx: Context): Boolean =
        CheckinActiveSessionStore.isRunning(ctx.applicationContext)

    /**
     * Also true when the store is not running but reports a duration above zero, for example 30
     * seconds.
     */
    fun hasOngoingSession(ctx: Context): Boolean {
        val app = ctx.applicationContext
        return CheckinActiveSessionStore.isRunning(app) ||
            CheckinActiveSessionStore.currentDurationSec(app) > 0
    }

    fun startSession(ctx: Context) {
        CheckinTimerController.startFromWidgetOrTile(ctx)
    }

    fun clearSession(ctx: Context) {
        CheckinTimerController.resetCompletely(ctx)
    }

    /** 小组件 Chronometer 的 base（elapsedRealtime） */
    fun chronometerBase(ctx: Context): Long =
        CheckinActiveSessionStore.chronometerBaseElapsedRealtime(ctx.applicationContext)

    fun durationSecondsCoerced(ctx: Context): Int =
        CheckinActiveSessionStore.currentDurationSec(ctx.applicationContext)
}
