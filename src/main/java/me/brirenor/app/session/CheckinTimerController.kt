package me.brirenor.app.session

import android.content.Context
import me.brirenor.app.overlay.PoopSessionOverlayBridge
import me.brirenor.app.overlay.PoopSessionOverlayController
import me.brirenor.app.widget.PoopWidgets

/**
 * Central entry point for check-in timer changes: persisted state, overlay bridge, overlay service
 * and widgets are updated together.
 */
object CheckinTimerController {
  /**
   * Runs last in every entry point so widgets read state that is already written. apply() updates
   * the in-memory preferences at once.
   */
  private fun refreshWidgetsAndTile(app: Context) {
    PoopWidgets.refreshAll(app)
  }

  fun notifyBridge(app: Context) {
    val appContext = app.applicationContext
    CheckinActiveSessionStore.migrateIfNeeded(appContext)
    // Always reads the stored state, so call it only after the store has been changed.
    PoopSessionOverlayBridge.notifyDuration(CheckinActiveSessionStore.currentDurationSec(appContext))
  }

  /** In-app toggle: start / resume (keep seconds), or pause and stop the overlay. */
  fun toggleInApp(context: Context) {
    val app = context.applicationContext
    CheckinActiveSessionStore.migrateIfNeeded(app)
    if (CheckinActiveSessionStore.isRunning(app)) {
      CheckinActiveSessionStore.pauseSession(app)
      PoopSessionOverlayController.stop(app)
    } else {
      // Not running with 0 seconds means stopped or reset, so a fresh anchor is written. Any other
      // value continues from where it stopped. Starting here does not start the overlay.
      val sec = CheckinActiveSessionStore.currentDurationSec(app)
      if (sec == 0) CheckinActiveSessionStore.startFreshSession(app)
      else CheckinActiveSessionStore.resumeSession(app, sec)
    }
    notifyBridge(app)
    refreshWidgetsAndTile(app)
  }

  /** Always start from 0, stopping the overlay first. */
  fun startFreshInApp(context: Context) {
    val app = context.applicationContext
    CheckinActiveSessionStore.migrateIfNeeded(app)
    // Stop the overlay before the anchor is replaced.
    PoopSessionOverlayController.stop(app)
    CheckinActiveSessionStore.startFreshSession(app)
    notifyBridge(app)
    refreshWidgetsAndTile(app)
  }

  /** Pause the running session, keeping its seconds frozen, and stop the overlay. */
  fun pauseForCapturedDuration(context: Context) {
    val app = context.applicationContext
    CheckinActiveSessionStore.migrateIfNeeded(app)
    CheckinActiveSessionStore.pauseSession(app)
    notifyBridge(app)
    PoopSessionOverlayController.stop(app)
    refreshWidgetsAndTile(app)
  }

  /** Zero the timer, clear the persisted state and stop the overlay. */
  fun resetCompletely(context: Context) {
    val app = context.applicationContext
    CheckinActiveSessionStore.reset(app)
    // The store was just cleared, so 0 is sent directly instead of being read back.
    PoopSessionOverlayBridge.notifyDuration(0)
    PoopSessionOverlayController.stop(app)
    refreshWidgetsAndTile(app)
  }

  /** Store a stopped timer with the given seconds, sync the bridge and stop the overlay. */
  fun setStoppedDuration(context: Context, totalSeconds: Int) {
    val app = context.applicationContext
    CheckinActiveSessionStore.setStoppedWithDuration(app, totalSeconds)
    notifyBridge(app)
    PoopSessionOverlayController.stop(app)
    refreshWidgetsAndTile(app)
  }

  /**
   * Widgets / Quick Settings: start the overlay. While running keep going; while paused with
   * seconds resume from the frozen value; otherwise start fresh.
   */
  fun startFromWidgetOrTile(context: Context) {
    val app = context.applicationContext
    CheckinActiveSessionStore.migrateIfNeeded(app)
    if (CheckinActiveSessionStore.isRunning(app)) {
      // Already running, so the anchor is kept and the overlay starts from the live count.
      val sec = CheckinActiveSessionStore.currentDurationSec(app)
      notifyBridge(app)
      PoopSessionOverlayController.start(app, sec)
      refreshWidgetsAndTile(app)
      return
    }
    // Not running, so this is the frozen value clamped to 0..MAX_DURATION_SEC.
    val paused = CheckinActiveSessionStore.currentDurationSec(app)
    if (paused > 0) {
      CheckinActiveSessionStore.resumeSession(app, paused)
      notifyBridge(app)
      PoopSessionOverlayController.start(app, paused)
      refreshWidgetsAndTile(app)
      return
    }
    CheckinActiveSessionStore.startFreshSession(app)
    notifyBridge(app)
    PoopSessionOverlayController.start(app, 0)
    refreshWidgetsAndTile(app)
  }

  /**
   * Snapshot the current duration, wipe the persisted timer and stop the overlay.
   * Returns the snapshot in seconds.
   */
  fun endRunningSessionForQuickStop(context: Context): Int {
    val app = context.applicationContext
    CheckinActiveSessionStore.migrateIfNeeded(app)
    // Must be read before reset, which clears the anchor and frozen seconds. The result is in
    // 0..MAX_DURATION_SEC.
    val frozen = CheckinActiveSessionStore.currentDurationSec(app)
    CheckinActiveSessionStore.reset(app)
    PoopSessionOverlayBridge.notifyDuration(0)
    PoopSessionOverlayController.stop(app)
    refreshWidgetsAndTile(app)
    return frozen
  }
}
