/*
 * Drives MainActivity through Compose UI tests on Robolectric to check the check-in sheet end to
 * end. The first test opens the sheet from the floating button and times a session by idling the
 * main looper. It then overrides the duration, picks a stool type and a note, and saves. The
 * result is read back from the screen and from CheckinRepository and UserRepository, and a second
 * opening that is cancelled must store nothing. The second test opens the camera, recreates the
 * activity while the capture is pending and delivers the result to the new instance, expecting the
 * view model to pick up the photo path.
 */
package me.brirenor.app.checkin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import me.brirenor.app.AppStateRule
import me.brirenor.app.MainActivity
import me.brirenor.app.R
import me.brirenor.app.data.repository.CheckinRepository
import me.brirenor.app.data.repository.UserRepository
import me.brirenor.app.idleUntil
import me.brirenor.app.viewmodel.MainViewModel
import me.brirenor.app.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CheckinJobTest {
    /**
     * Order 0 makes this the outer rule, so its app state is in place before the order-1 rule
     * launches MainActivity.
     */
    @get:Rule(order = 0) val appState = AppStateRule(privacyAccepted = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Resolves strings the way the app does, so the lookups below match what the UI renders,
     * format arguments included.
     */
    private fun str(id: Int, vararg args: Any) = context.getString(id, *args)

    @Test
    fun fabOpensSheetSaveRecordsAndCancelDiscards() {
        val fab = str(R.string.fab_main_cd_open_checkin)
        // The button only appears after the first composition, so the test waits up to 5 seconds
        // before clicking it.
        compose.waitUntil(5000) {
            compose.onAllNodesWithContentDescription(fab).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription(fab).performClick()
        // The sheet shows a zero duration when it opens, which tells the test it is on screen.
        compose.waitForText("00:00")

        compose.onNodeWithContentDescription(str(R.string.cd_play_start)).performClick()
        // Advancing the paused main looper by 3 seconds lets the timer tick, so the duration is
        // above zero afterwards.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        // While the timer runs, the button that opens the sheet must be disabled.
        compose.onNodeWithContentDescription(fab).assertIsNotEnabled()
        compose.onNodeWithContentDescription(str(R.string.cd_pause)).performClick()
        // ViewModelProvider scopes the view model to the activity, so this is the same instance
        // the screen uses.
        val viewModel = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        assertTrue(viewModel.duration.value > 0)
        // The label is mm:ss, and after about 3 seconds the minutes are 0, for example 3 gives
        // "00:03". Tapping the label opens the duration choices.
        compose.onNodeWithText(String.format("%02d:%02d", 0, viewModel.duration.value)).performClick()
        // Choosing 5 minutes replaces the timed value, so the label must read "05:00", which is
        // 300 seconds as stored below.
        compose.onNodeWithText(str(R.string.duration_minutes, 5)).performClick()
        compose.waitForText("05:00")

        compose.onNodeWithText(str(R.string.bristol_line_2)).performScrollTo().performClick()
        // onNode fails unless exactly one node matches, so the sheet must have a single editable
        // text field, and it receives the note.
        compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("after coffee")
        compose.onNodeWithText(str(R.string.medication_save)).performClick()
        // Type 2 earns 12: the 10 base plus 2 for the tip, without the type-4 bonus seen in
        // CheckinRulesTest. A first check-in gives a streak of 1.
        compose.waitForText(str(R.string.checkin_success_points, 12))
        compose.onNodeWithText(str(R.string.checkin_success_streak, 1)).assertExists()
        // single() also asserts that exactly one record exists.
        val record = runBlocking { CheckinRepository(context).getAllCheckinsForBackup() }.single()
        assertEquals(listOf(2, 300, "after coffee"), listOf(record.bristolType, record.duration, record.note))
        assertEquals(12, runBlocking { UserRepository(context).userProfile.first().totalPoints })

        // Dismissing the success dialog closes the sheet, which the vanishing selector title
        // confirms.
        compose.onNodeWithText(str(R.string.ok)).performClick()
        compose.waitUntil(5000) {
            compose.onAllNodesWithText(str(R.string.bristol_selector_title)).fetchSemanticsNodes().isEmpty()
        }

        // Reopening the sheet, choosing type 6 and cancelling must leave the store at one record.
        compose.onNodeWithContentDescription(fab).performClick()
        compose.waitForText(str(R.string.medication_cancel))
        compose.onNodeWithText(str(R.string.bristol_line_6)).performScrollTo().performClick()
        compose.onNodeWithText(str(R.string.medication_cancel)).performClick()
        compose.waitUntil(5000) {
            compose.onAllNodesWithText(str(R.string.bristol_selector_title)).fetchSemanticsNodes().isEmpty()
        }
        assertEquals(1, runBlocking { CheckinRepository(context).getAllCheckinsForBackup() }.size)
        // Cancel drops the type-6 choice, and the selection is back at 4.
        assertEquals(4, viewModel.selectedBristolType.value)
    }

    @Test
    fun cameraPhotoIsAttachedWhenTheActivityIsRecreatedWhileTheCameraIsOpen() {
        // Registers an activity for the capture intent so the package manager can resolve it. The
        // package and class names only need to exist for this lookup.
        shadowOf(context.packageManager).addResolveInfoForIntent(
            Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Capture" } },
        )
        val fab = str(R.string.fab_main_cd_open_checkin)
        compose.waitUntil(5000) {
            compose.onAllNodesWithContentDescription(fab).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription(fab).performClick()
        compose.onNodeWithContentDescription(str(R.string.take_photo)).performClick()
        // Taking a photo first shows a privacy confirmation, which has to be accepted before the
        // capture intent is launched.
        compose.onNodeWithText(str(R.string.checkin_photo_privacy_confirm)).performClick()
        compose.waitForIdle()
        // Robolectric records the launch instead of starting a camera, and the request code is
        // kept for delivering the result later.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        // The camera app writes the photo to the file behind the output URI it was handed.
        val output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The test plays the camera's part: it writes bytes to the file in
        // cacheDir/checkin_captures that is named by the URI's last path segment.
        val photo = File(File(context.cacheDir, "checkin_captures"), output.lastPathSegment!!)
        photo.writeBytes(byteArrayOf(1, 2, 3))

        // Recreation happens while the capture is pending, so the new activity and the retained
        // view model must still know where the photo goes.
        compose.activityRule.scenario.recreate()
        compose.waitForText("00:00")
        compose.runOnUiThread {
            // The result goes to the recreated activity's registry under the original request
            // code, with an empty Intent, because the photo arrives through the output file and
            // not the result data.
            compose.activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, Intent())
        }
        val viewModel = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        // Passes once the view model's pending photo path matches the written file.
        compose.idleUntil { viewModel.pendingCheckinPhotoAbsolutePath.value == photo.absolutePath }
    }
}
