/*
 * Runs a Quick Settings tile that starts or ends the timed check-in session. The tile's look is
 * rebuilt from CheckinActiveSessionStore whenever the system starts listening and after every tap.
 * Each tap reads the shown tile state, then reads privacy consent in a main-thread coroutine and
 * picks one branch. Stopping ends the session and opens MainActivity with the elapsed seconds.
 * Other code calls requestListeningUpdate to make the system refresh the tile.
 */
package me.brirenor.app.widget

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import me.brirenor.app.MainActivity
import me.brirenor.app.R
import me.brirenor.app.data.repository.UserRepository
import me.brirenor.app.session.CheckinActiveSessionStore
import me.brirenor.app.session.CheckinTimerController

/**
 * 快捷设置磁贴：未计时时点按开始，计时中点按结束并打开打卡页（同 2×1 小组件的停止）。
 */
class PoopQuickTileService : TileService() {

    /** Main dispatcher: the DataStore read suspends off it, and the toasts need the main thread. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onStartListening() {
        super.onStartListening()
        updateTile()
    }

    override fun onClick() {
        super.onClick()
        // The shown state decides what the tap asks for, as the 2x1 widget's button does.
        val stopAsked = qsTile?.state == Tile.STATE_ACTIVE
        // stopAsked is taken before the suspend point, so the branch follows the label the user
        // tapped even if the store changes during the consent read.
        scope.launch {
            val privacyOk = UserRepository(this@PoopQuickTileService).privacyPolicyAccepted.first()
            // Consent is checked first, so nothing starts or stops without it; a stop request
            // whose session already ended elsewhere only gets a toast.
            when {
                !privacyOk && stopAsked -> handleStopPrivacyToast()
                !privacyOk -> handleStartPrivacyToast()
                stopAsked && !CheckinActiveSessionStore.isRunning(this@PoopQuickTileService) ->
                    handleStopNoSessionToast()
                stopAsked -> stopAndOpenCheckin()
                else -> CheckinTimerController.startFromWidgetOrTile(this@PoopQuickTileService)
            }
            // Runs after every branch, toasts included, so a tile that was out of step with the
            // store is corrected.
            updateTile()
        }
    }

    override fun onDestroy() {
        // Cancelling stops an unfinished tap coroutine from touching the tile after the service is
        // gone.
        scope.cancel()
        super.onDestroy()
    }

    /** Same as the 2x1 widget's stop: MainActivity opens the check-in sheet with the seconds. */
    private fun stopAndOpenCheckin() {
        val seconds = CheckinTimerController.endRunningSessionForQuickStop(this)
        val intent = Intent(this, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a service; CLEAR_TOP with SINGLE_TOP
            // reuses an existing MainActivity, which gets the extras through onNewIntent.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(MainActivity.EXTRA_FROM_QUICK_WIDGET_STOP, true)
            putExtra(MainActivity.EXTRA_QUICK_WIDGET_DURATION_SEC, seconds)
        }
        // From API 34 the PendingIntent overload is required, and FLAG_IMMUTABLE is required for
        // PendingIntents from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startActivityAndCollapse(
                PendingIntent.getActivity(
                    this,
                    REQ_OPEN_CHECKIN,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
        } else {
            @Suppress("DEPRECATION")
            startActivityAndCollapse(intent)
        }
    }

    private fun updateTile() {
        val tile = qsTile ?: return
        val running = CheckinActiveSessionStore.isRunning(this)
        // A session that is not running but has stored time counts as paused, for example 90 s
        // stored; the tile stays inactive, so the next tap starts.
        val paused = !running && CheckinActiveSessionStore.currentDurationSec(this) > 0
        tile.state = if (running) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = getString(
            when {
                running -> R.string.qs_tile_end_brirenor
                paused -> R.string.qs_tile_paused_brirenor
                else -> R.string.qs_tile_start_brirenor
            },
        )
        tile.updateTile()
    }

    companion object {
        /**
         * With FLAG_UPDATE_CURRENT, a PendingIntent that reuses this request code gets the new
         * extras, so the latest seconds are delivered.
         */
        private const val REQ_OPEN_CHECKIN = 320

        /** Asks the system to rebind the tile so it shows the stored session state. */
        fun requestListeningUpdate(context: Context) {
            // requestListeningState is TileService's static call that asks the system to bind the
            // tile and call onStartListening.
            try {
                requestListeningState(context, ComponentName(context, PoopQuickTileService::class.java))
            } catch (e: RuntimeException) {
                // Thrown when the tile is not added or the system UI refuses the request.
            }
        }
    }
}
