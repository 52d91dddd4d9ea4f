/*
 * Checks exporting and restoring a JSON backup from the settings screen, with the system file
 * picker answered through Robolectric shadows. The rules run in order: consent is stored, one
 * record and a nickname are seeded, then the activity launches. Export writes into a registered
 * output stream, while restore reads bytes registered for a content uri and needs a confirmation
 * tap. offMain runs repository calls on a worker thread while the main looper keeps idling, so
 * work posted to the main thread can finish.
 */
package me.brirenor.app.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import me.brirenor.app.AppStateRule
import me.brirenor.app.MainActivity
import me.brirenor.app.data.brirenorPreferencesDataStore
import me.brirenor.app.data.model.CheckinRecord
import me.brirenor.app.data.repository.CheckinRepository
import me.brirenor.app.data.repository.UserRepository
import me.brirenor.app.waitForText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class BackupTest {
    @get:Rule(order = 1) val appState = AppStateRule(privacyAccepted = true)

    // Stored before the activity starts, while nothing else uses the stores.
    @get:Rule(order = 2) val data = object : ExternalResource() {
        // This record (today at 08:00, 90 seconds) is what the export must contain and the restore
        // must bring back.
        override fun before() = runBlocking {
            records.insertCheckin(CheckinRecord(date = "${LocalDate.now()}", time = "08:00", bristolType = 4, duration = 90))
            UserRepository(context).updateNickname("Alice")
        }
    }
    @get:Rule(order = 3) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * These are getters, so each use builds a new repository on the application context.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val records get() = CheckinRepository(context)

    private fun waitFor(text: String, substring: Boolean = false) = compose.waitForText(text, substring, 10000)

    /** Runs [block] on another thread while the main looper keeps serving the app. */
    private fun <T> offMain(block: suspend () -> T): T {
        // Stays null until the worker finishes. The !! below relies on waitUntil having seen the
        // thread end.
        var result: Result<T>? = null
        val worker = thread { result = runCatching { runBlocking { block() } } }
        // Each poll idles the main looper so work the block posts there can run. A block still
        // running after 10 seconds fails the wait.
        compose.waitUntil(10000) {
            compose.waitForIdle()
            !worker.isAlive
        }
        // getOrThrow rethrows on the test thread any failure from the block.
        return result!!.getOrThrow()
    }

    private fun openSettings() {
        waitFor("Home")
        compose.onNodeWithContentDescription("Me").performClick()
        waitFor("Settings")
        compose.onNodeWithText("Settings").performScrollTo().performClick()
        waitFor("Backup and restore")
    }

    /** Answers the system file picker the button opens with [uri]. */
    private fun pick(button: String, uri: Uri) {
        compose.waitUntil(10000) {
            // Waits until the button is enabled, not just present, before clicking it.
            compose.onAllNodes(hasText(button) and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText(button).performScrollTo().performClick()
        // The click starts an activity for result. The shadow hands back that request, and the
        // result carries uri as its data.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun restore(bytes: ByteArray) {
        // The content hash gives each payload its own uri, so the second restore in a test does
        // not reuse the first registration.
        val uri = Uri.parse("content://docs/in/${bytes.contentHashCode()}")
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        pick("Restore from backup", uri)
        waitFor("Restore backup?")
        compose.onNodeWithText("Restore").performClick()
    }

    @Test
    fun exportedFileRestoresIntoAnEmptiedApp() {
        openSettings()
        val out = ByteArrayOutputStream()
        val target = Uri.parse("content://docs/out/backup.json")
        shadowOf(context.contentResolver).registerOutputStream(target, out)
        pick("Export backup", target)
        waitFor("Backup saved")
        val json = out.toByteArray()
        // One entry in the checkins array, matching the single seeded record.
        assertEquals(1, JSONObject(String(json)).getJSONArray("checkins").length())

        offMain {
            // Empties the records and every preference except consent, so the app stays past the
            // consent screen.
            records.replaceAllCheckins(emptyList())
            context.brirenorPreferencesDataStore.edit {
                it.clear()
                it[UserRepository.KEY_PRIVACY_POLICY_ACCEPTED] = true
            }
        }
        restore(json)
        waitFor("Backup restored")
        // The restored record keeps its 90-second duration, and the seeded nickname comes back
        // too.
        assertEquals(90, offMain { records.getAllCheckinsForBackup() }.single().duration)
        assertEquals("Alice", offMain { UserRepository(context).userProfile.first() }.nickname)
    }

    @Test
    fun wrongSchemaAndNonJsonShowTheirErrorAndKeepTheData() {
        openSettings()
        // Valid JSON with schema 0 is rejected with the unsupported-version message.
        restore("""{"schema":0}""".toByteArray())
        waitFor("Restore failed: This backup file comes from an unsupported version.")
        restore("not a backup".toByteArray())
        // Text that is not JSON fails with a different message; the next line checks it is not the
        // version one.
        waitFor("Restore failed: ", substring = true)
        compose.onNodeWithText("Restore failed: This backup file", substring = true).assertDoesNotExist()
        // The single seeded record survives both failed restores.
        assertEquals(1, offMain { records.getAllCheckinsForBackup() }.size)
    }
}
