/*
 * Exercises the foreground service that runs during a timer session. It checks how a widget-style
 * start leads to the service, which notification and overlay window the service shows, and how the
 * pause action reaches either a live MainViewModel or MainActivity. It also checks that duration
 * ticks trigger a vibration reminder. Each test starts the session through CheckinTimerController,
 * then builds the service from the intent the controller asked Robolectric to start, so the
 * service sees the same extras as in the app. The notification is looked up by id 9101 throughout.
 */
package me.brirenor.app.comp

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.VibratorManager
import android.view.WindowManager
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import me.brirenor.app.AppStateRule
import me.brirenor.app.MainActivity
import me.brirenor.app.R
import me.brirenor.app.overlay.PoopSessionOverlayBridge
import me.brirenor.app.overlay.PoopSessionOverlayService
import me.brirenor.app.overlay.PoopTimerActionBridge
import me.brirenor.app.session.CheckinActiveSessionStore
import me.brirenor.app.session.CheckinTimerController
import me.brirenor.app.viewmodel.MainViewModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

/** Job 6: the session's foreground notification, its pause action, the window and the reminder. */
@RunWith(RobolectricTestRunner::class)
class TimerNotificationTest {
    @get:Rule val appState = AppStateRule()

    private val app: Application = ApplicationProvider.getApplicationContext()


    /** Starts a session as a widget does and runs the service that the controller asked for. */
    private fun startSessionService(): ServiceController<PoopSessionOverlayService> {
        CheckinTimerController.startFromWidgetOrTile(app)
        // Robolectric only records the start request, so the service is built and started by hand
        // from that intent.
        val intent = shadowOf(app).nextStartedService
        assertEquals(PoopSessionOverlayService::class.java.name, intent.component?.className)
        // create followed by startCommand with flags 0 and start id 1 runs the callbacks the
        // system would.
        return Robolectric.buildService(PoopSessionOverlayService::class.java, intent)
            .create().startCommand(0, 1)
    }

    private fun pressPause() {
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(9101)
        // single() asserts that the notification carries exactly one action.
        val action = notification.actions.single()
        assertEquals(app.getString(R.string.poop_overlay_notif_action_pause), action.title)
        action.actionIntent.send()
        // The PendingIntent's work is posted to the main looper, which has to be idled before its
        // effects are checked.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun serviceNotificationAndPauseActionToggleTheTimer() {
        // Overlay permission is granted, so the service adds its floating window.
        ShadowSettings.setCanDrawOverlays(true)
        val service = startSessionService()
        assertEquals(9101, shadowOf(service.get()).lastForegroundNotificationId)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(9101)
        assertEquals("poop_session_timer", notification.channelId)
        assertEquals(app.getString(R.string.poop_overlay_notif_title), shadowOf(notification).contentTitle)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        // The overlay must be the only window added, and it is a TextView whose text begins with
        // the window title.
        val window = windows.views.single() as TextView
        assertTrue(window.text.startsWith(app.getString(R.string.poop_overlay_window_title)))

        // A live view model answers the pause action: the session pauses and the service stops.
        val viewModel = MainViewModel(app)
        // The new view model picks up the session the controller already started.
        assertTrue(viewModel.isTimerRunning.value)
        pressPause()
        assertFalse(CheckinActiveSessionStore.isRunning(app))
        assertFalse(viewModel.isTimerRunning.value)
        // The pause also asks for the service to stop. Robolectric records that request without
        // carrying it out, so the test destroys the service itself.
        assertEquals(PoopSessionOverlayService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
        // Destroying the service removes both the notification and the window.
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(9101))
        assertTrue(windows.views.isEmpty())

        // Without one, the action opens MainActivity asking it to toggle the timer.
        PoopTimerActionBridge.toggleTimerFromNotification = null
        // A second session is started so that the pause goes through the MainActivity path.
        startSessionService()
        pressPause()
        val opened: Intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertTrue(opened.getBooleanExtra("extra_poop_timer_toggle_from_notification", false))
        // Launching the activity with that extra pauses the timer.
        Robolectric.buildActivity(MainActivity::class.java, opened).setup()
        assertFalse(CheckinActiveSessionStore.isRunning(app))
    }

    @Test
    fun reminderVibratesWhenTheTickReachesTwoMinutes() {
        val service = startSessionService()
        val vibrator = shadowOf((app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator)
        // 119 seconds is still short of the two-minute mark, so no vibration pattern is recorded.
        PoopSessionOverlayBridge.notifyDuration(119)
        ShadowLooper.idleMainLooper()
        assertNull(vibrator.pattern)
        PoopSessionOverlayBridge.notifyDuration(120)
        ShadowLooper.idleMainLooper()
        // At 120 seconds the default vibrator receives exactly this pattern.
        assertArrayEquals(longArrayOf(0L, 160L, 80L, 160L), vibrator.pattern)
        service.destroy()
        // Destroying the service clears the tick callback, so later ticks no longer reach it.
        assertNull(PoopSessionOverlayBridge.onDurationTick)
    }
}
