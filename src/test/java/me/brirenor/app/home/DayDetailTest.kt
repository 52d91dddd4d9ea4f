/*
 * Drives the home calendar's day view in MainActivity. Records are seeded for another day of this
 * month and for today. The test opens that day, edits one record twice and reads it back from
 * CheckinRepository, then shares the day and closes the view. homeRules combines the compose rule
 * with the seed data, and stored reads one record by id to check what was written.
 */
package me.brirenor.app.home

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import me.brirenor.app.MainActivity
import me.brirenor.app.R
import me.brirenor.app.data.model.CheckinRecord
import me.brirenor.app.data.repository.CheckinRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 3: tapping a calendar day opens its records; an edit is saved and read back; the day can be shared. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class DayDetailTest {
    private val today = LocalDate.now()
    /**
     * A different date from today, so the day's list can be checked to leave today's record out.
     */
    private val day = otherDayThisMonth(today)
    /**
     * This is not annotated as a rule itself; it is passed to homeRules, whose result is the
     * registered rule.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Two records on that day, one of them with a note, and one record today that must not appear
     * in the day's list.
     */
    @get:Rule val rules = homeRules(compose, checkin(day, "07:10", 2, note = "before work"), checkin(day, "21:00", 4), checkin(today, "08:00", 5))

    /**
     * single with the id predicate fails if that record is missing or duplicated.
     */
    private fun stored(id: Long): CheckinRecord = runBlocking { CheckinRepository(app).getAllCheckinsForBackup().single { it.id == id } }

    @Test
    fun dayRecordsOpenEditSaveAndShare() {
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("calendar_day_${day.dayOfMonth}").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("calendar_day_${day.dayOfMonth}").performClick()
        // Waiting for the second card means both of the day's records are listed.
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("day_record_2").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Records of the day").assertExists()
        compose.onNodeWithTag("day_record_1").assert(hasText("Note: before work"))
        // There is no third card, because today's record is not part of the day.
        assertEquals(0, compose.onAllNodesWithTag("day_record_3").fetchSemanticsNodes().size)

        // Type 2 -> 5 with a new note: stored with the type's tip, and shown on the card.
        compose.onNodeWithTag("day_record_1").performClick()
        compose.onNodeWithTag("edit_bristol_5").performClick()
        // The surrounding spaces check that the saved note is trimmed.
        compose.onNodeWithTag("edit_note").performTextReplacement("  after lunch ")
        compose.onNodeWithText("Save").performClick()
        // Saving runs asynchronously, so the stored type is polled before the other fields are
        // read.
        compose.waitUntil(5_000) { stored(1).bristolType == 5 }
        assertEquals("after lunch", stored(1).note)
        assertEquals(app.getString(R.string.ai_analysis_5), stored(1).aiAnalysis)
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Note: after lunch").fetchSemanticsNodes().isNotEmpty() }

        // A blank note is stored as null.
        compose.onNodeWithTag("day_record_1").performClick()
        compose.onNodeWithTag("edit_note").performTextReplacement("   ")
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(5_000) { stored(1).note == null }

        // Share: a chooser for the day's records (image and text, or text alone).
        compose.onNodeWithText("Share").performClick()
        // Recorded launches are drained until one is a chooser, since other starts may be recorded
        // before it.
        compose.waitUntil(5_000) { generateSequence { shadowOf(app).nextStartedActivity }.any { it.action == Intent.ACTION_CHOOSER } }

        compose.onNodeWithContentDescription("Close").performClick()
        // Closing clears the day held in the view model.
        compose.waitUntil(5_000) { compose.viewModel.dayDetailDateIso.value == null }
        assertNull(compose.viewModel.dayDetailDateIso.value)
    }
}
