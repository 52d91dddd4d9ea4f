/*
 * Covers the profile tab: totals computed from seeded records, editing the nickname and emoji
 * avatar, the menu rows, and a gallery photo as avatar. Before launch, three records are stored,
 * aggregates are computed, and 25 points are added. The records are two today of type 3 (60 and
 * 180 seconds) and one yesterday of type 5 (30 seconds). avatar() idles the main looper before
 * reading the stored avatar, so polling it inside waitUntil sees the view model's writes.
 */
package me.brirenor.app.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import me.brirenor.app.AppStateRule
import me.brirenor.app.MainActivity
import me.brirenor.app.data.model.CheckinRecord
import me.brirenor.app.data.repository.CheckinRepository
import me.brirenor.app.data.repository.UserRepository
import me.brirenor.app.waitForText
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
class ProfileTest {
    @get:Rule(order = 1) val appState = AppStateRule(privacyAccepted = true)

    // Stored before the activity starts, so the view model's own count at start-up sees them.
    @get:Rule(order = 2) val records = object : ExternalResource() {
        override fun before() = runBlocking {
            val repo = CheckinRepository(context)
            // Each triple is days back, Bristol type and seconds, which gives 3 records on 2 days.
            for ((day, type, seconds) in listOf(Triple(0L, 3, 60), Triple(0L, 3, 180), Triple(1L, 5, 30))) {
                val date = LocalDate.now().minusDays(day)
                // createdAt is noon UTC on the same date, so the record's timestamp and its date
                // string name the same day.
                val createdAt = date.atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli()
                repo.insertCheckin(CheckinRecord(date = "$date", time = "12:00", bristolType = type, duration = seconds, createdAt = createdAt))
            }
            // Aggregates are written before launch so the profile can show them at start-up.
            repo.computeAndPersistAggregates(users)
            users.addPoints(25)
        }
    }
    @get:Rule(order = 3) val compose = createAndroidComposeRule<MainActivity>()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val users get() = UserRepository(context)

    // Idles the main looper first, where the view model's writes resume.
    private fun avatar(): String? {
        compose.waitForIdle()
        return runBlocking { users.userProfile.first().avatarUrl }
    }

    private fun openProfile() {
        compose.waitForText("Home")
        compose.onNodeWithContentDescription("Me").performClick()
        compose.waitForText("Total check-ins")
    }

    @Test
    fun totalsShowAndNicknameAndEmojiAreSaved() {
        openProfile()
        // Expected texts: 3 records on 2 distinct days, type 3 appearing twice, 25 points, and a
        // 2-day streak from today and yesterday.
        for (text in listOf("3 check-ins on 2 days", "3", "1 min", "Type 3", "25 points", "2-day streak", "Lv.1 Newbie")) {
            compose.waitForText(text)
        }

        // With no nickname stored, the header shows the default name; tapping it opens the editor.
        compose.onNodeWithText("Health buddy").performClick()
        compose.waitForText("Edit profile")
        // The editor's text field is the only node with a set-text action, so onNode finds it
        // uniquely.
        compose.onNode(hasSetTextAction()).performTextReplacement("Alice")
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Alice")

        compose.onNodeWithText("Alice").performClick()
        compose.waitForText("Edit profile")
        compose.onNodeWithText("🦊").performClick()
        // Emoji avatars are stored with an emoji: prefix.
        compose.waitUntil(5000) { avatar() == "emoji:🦊" }
        compose.onNodeWithContentDescription("Close").performClick()
        // The editor counts as closed once its title has left the tree.
        compose.waitUntil(5000) { compose.onAllNodesWithText("Edit profile").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("🦊").assertExists()

        // Each menu row opens its page, and back returns to the profile.
        for ((row, page) in listOf(
            "Reminders" to "Daily reminders",
            "NFC tags" to "No NFC tags yet. Add one to check in with a tap.",
            "Share" to "Share image and summary",
            "Settings" to "Backup and restore",
        )) {
            compose.onNodeWithText(row).performScrollTo().performClick()
            compose.waitForText(page)
            // Sends back through the activity's dispatcher on the UI thread, the same path a
            // system back press takes.
            compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
            compose.waitForText("Alice")
        }
    }

    @Test
    fun galleryPhotoIsScaledTo512AndShownThenDefaultRestores() {
        openProfile()
        // Tapping the current emoji avatar opens the avatar options.
        compose.onNodeWithText("😎").performClick()
        compose.onNodeWithText("Choose from gallery").performClick()
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val uri = Uri.parse("content://media/photo/1")
        val jpeg = ByteArrayOutputStream().also {
            // The source is 1024x768. Scaling the long side to 512 keeps the 4:3 ratio, so the
            // height is 768*512/1024 = 384.
            Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(jpeg))
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))

        compose.waitUntil(5000) { !avatar().isNullOrEmpty() }
        // Photo avatars are stored as base64 image bytes, without the emoji prefix.
        val bytes = Base64.decode(avatar(), Base64.DEFAULT)
        val stored = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(512, stored.width)
        assertEquals(384, stored.height)
        compose.waitUntil(5000) {
            // The Avatar description shows while the photo is set and is gone after the default is
            // restored.
            compose.onAllNodesWithContentDescription("Avatar").fetchSemanticsNodes().isNotEmpty()
        }

        compose.onNodeWithText("Use default avatar").performClick()
        // Choosing the default clears the stored avatar to null or empty.
        compose.waitUntil(5000) { avatar().isNullOrEmpty() }
        compose.waitUntil(5000) {
            compose.onAllNodesWithContentDescription("Avatar").fetchSemanticsNodes().isEmpty()
        }
    }
}
