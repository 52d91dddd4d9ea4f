/*
 * Drives the reminder page and the start-up prompt through MainActivity under Robolectric. The
 * first test answers the activity's permission requests with answerPermissionRequest, swaps the
 * activity content for ReminderScreen, and after each click checks that both the stored settings
 * and the shadow AlarmManager's alarms follow. Every check waits with idleUntil instead of
 * asserting at once, because the settings reach DataStore and the alarms asynchronously. The
 * second test shows that the prompt appears once reminders are switched on while the notification
 * permission is still not granted.
 */
package me.brirenor.app.remind

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.setContent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import me.brirenor.app.AppStateRule
import me.brirenor.app.MainActivity
import me.brirenor.app.data.model.ReminderSettings
import me.brirenor.app.idleUntil
import me.brirenor.app.ui.screens.ReminderScreen
import me.brirenor.app.ui.theme.BrirenorMeTheme
import me.brirenor.app.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderScreenTest {
    /**
     * The lower order makes this the outer rule, so the app state is in place before the compose
     * rule launches MainActivity.
     */
    @get:Rule(order = 0) val appState = AppStateRule(privacyAccepted = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    // Answers the open permission request as the system's dialog does; until it is answered the
    // activity refuses every further request at once.
    private fun answerPermissionRequest(granted: Boolean): List<String> {
        val activity = compose.activity
        // Takes the intent the activity started for the permission result; its extras carry the
        // names being asked for.
        val request = shadowOf(activity).nextStartedActivityForResult
        val names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // Granting before the result is delivered means any permission check made while the result
        // is handled already sees the grant.
        if (granted) shadowOf(activity.application).grantPermissions(*names)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result })
        compose.runOnUiThread { shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data) }
        return names.toList()
    }

    @Test
    fun remindersAreSwitchedOnPickedAndStoredAndScheduled() {
        val activity = compose.activity
        val viewModel = ViewModelProvider(activity)[MainViewModel::class.java]
        // The home tab asks for location first; it is refused before the reminder page opens.
        compose.idleUntil { shadowOf(activity).lastRequestedPermission != null }
        answerPermissionRequest(granted = false)
        compose.runOnUiThread { activity.setContent { BrirenorMeTheme { ReminderScreen(viewModel, onBack = {}) } } }
        // Reads the first value DataStore emits and blocks the caller until it arrives.
        val stored = { runBlocking { viewModel.userRepo.reminderSettings.first() } }
        // The view model's application: lifecycle's factory keeps the first test's one.
        val alarms = shadowOf(viewModel.getApplication<Application>().getSystemService(AlarmManager::class.java))
        // Waits until the view model has loaded the stored settings, so the switches show them
        // before they are clicked.
        compose.idleUntil { viewModel.reminderSettings.value == stored() }

        // Reminders start off; the master switch asks for the notification permission first.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), answerPermissionRequest(granted = true))
        // Three alarms are expected once reminders are on and stored.
        compose.idleUntil { stored().enabled && alarms.scheduledAlarms.size == 3 }

        compose.onNodeWithText("08:00").performClick()
        // Picks 9 in the time dialog by its content description; confirming should store 09:00 and
        // move an alarm to 9 o'clock local time.
        compose.onNodeWithContentDescription("9 hours").performClick()
        compose.onNodeWithText("Confirm").performClick()
        compose.idleUntil {
            stored().morningTime == "09:00" && alarms.scheduledAlarms.any {
                Instant.ofEpochMilli(it.triggerAtMs).atZone(ZoneId.systemDefault()).hour == 9
            }
        }
        compose.onNodeWithText("09:00").assertExists()

        // Switches in order: master, morning, noon, evening, smart.
        compose.onAllNodes(isToggleable())[2].performClick()
        // Index 2 is the noon switch in that order; turning it off leaves two alarms.
        compose.idleUntil { !stored().noonEnabled && alarms.scheduledAlarms.size == 2 }

        compose.onAllNodes(isToggleable()).onLast().performClick()
        compose.idleUntil {
            // A missing smart extra reads as true, so every alarm must carry an explicit false
            // before the wait can end.
            !stored().smartReminder && alarms.scheduledAlarms.none {
                shadowOf(it.operation).savedIntent.getBooleanExtra("extra_reminder_smart", true)
            }
        }
    }

    @Test
    fun startUpPromptShowsWhileRemindersAreOnButNotificationsAreNotAllowed() {
        val viewModel = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        compose.idleUntil { compose.onAllNodesWithText("Home").fetchSemanticsNodes().isNotEmpty() }
        // The prompt is absent while reminders are still off.
        assertEquals(0, compose.onAllNodesWithText("Allow notifications?").fetchSemanticsNodes().size)
        viewModel.updateReminderSettings(ReminderSettings(enabled = true))
        compose.idleUntil { compose.onAllNodesWithText("Allow notifications?").fetchSemanticsNodes().isNotEmpty() }
    }
}
