/*
 * Drives the home tab over three seeded records: two today (08:00 type 4, 19:30 type 6) and one on
 * another day of this month (type 2). homeRules stores consent and inserts the records before the
 * activity starts, so the view model's first load already sees all three. The test waits on
 * semantics tags and view-model state rather than fixed delays. It then checks the header, today's
 * card, the calendar marks across a month round trip, and the task rows.
 */
package me.brirenor.app.home

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.LocalDate
import java.time.YearMonth
import me.brirenor.app.MainActivity
import me.brirenor.app.data.model.BristolType
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 2: the home tab from MainActivity with records on two days of this month. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class HomeTabTest {
    private val today = LocalDate.now()
    /**
     * Is the 1st unless today is the 1st, in which case it is the 2nd. Either way it stays in the
     * current month, so both marked days sit on the same calendar page.
     */
    private val other = otherDayThisMonth(today)
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Three records in total, so the expected totalCheckins is 3 and today's count is 2.
     */
    @get:Rule val rules = homeRules(
        compose,
        checkin(today, "08:00", 4), checkin(today, "19:30", 6), checkin(other, "09:00", 2),
    )

    /**
     * Maps day of month to emoji for each calendar cell whose texts include a BristolType emoji;
     * mapNotNull drops cells without one. A calendar_day_N node must exist for every day of the
     * month, or fetchSemanticsNode throws.
     */
    private fun markedDays(): Map<Int, String> = (1..YearMonth.now().lengthOfMonth()).mapNotNull { day ->
        val texts = compose.onNodeWithTag("calendar_day_$day").fetchSemanticsNode().config
            .getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
        // A cell's own day number is never a BristolType emoji, so only the mark can match.
        texts.firstOrNull { t -> BristolType.entries.any { it.emoji == t } }?.let { day to it }
    }.toMap()

    @Test
    fun showsHeaderTodayCalendarAndTasks() {
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("today_card").fetchSemanticsNodes().isNotEmpty() }
        // The header text depends on the profile, so it is read only after the count has reached
        // all three inserted records.
        compose.waitUntil(5_000) { compose.viewModel.userProfile.value.totalCheckins == 3 }
        val profile = compose.viewModel.userProfile.value
        compose.onNodeWithTag("weather_header").assert(hasAnyDescendant(hasText(profile.nickname)))
            .assert(hasAnyDescendant(hasText("Checked in ${profile.currentStreak} day(s) in a row")))

        // Today's card: the latest of today's two records (19:30, type 6) and the count.
        compose.onNodeWithTag("today_card").assert(hasAnyDescendant(hasText("Checked in 2 times today")))
            .assert(hasAnyDescendant(hasText("19:30 · Type 6", substring = true)))

        // Each checked day shows its last record's type; no other day is marked.
        compose.waitUntil(5_000) { markedDays().size == 2 }
        // Today maps to type 6 because 19:30 is later than 08:00. The other day maps to type 2,
        // its only record.
        assertEquals(mapOf(today.dayOfMonth to BristolType.TYPE_6.emoji, other.dayOfMonth to BristolType.TYPE_2.emoji), markedDays())
        val month = YearMonth.now()
        // Going back a month and then forward again checks that the marks are drawn again for the
        // current month.
        compose.onNodeWithContentDescription("Previous month").performClick()
        // The label is the year, a dash and a two-digit month, so month 3 shows as 03.
        // minusMonths(1) wraps January to December of the year before.
        compose.onNodeWithTag("calendar_month").assert(hasText("%d-%02d".format(month.minusMonths(1).year, month.minusMonths(1).monthValue)))
        // Waits for the previous month's grid to render before moving forward.
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("calendar_day_1").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Next month").performClick()
        compose.onNodeWithTag("calendar_month").assert(hasText("%d-%02d".format(month.year, month.monthValue)))
        compose.waitUntil(5_000) { markedDays().size == 2 }

        // Tasks: daily is done, the health tip is not (no tip on these records); tapping daily opens check-in.
        compose.onNodeWithText("Today's tasks").assertExists()
        // The daily task reads Done because today has records. The AI task still offers Go.
        compose.onNodeWithTag("task_daily_checkin").assert(hasText("Done"))
        compose.onNodeWithTag("task_continue_checkin").assertExists()
        compose.onNodeWithTag("task_ai_analysis").assert(hasText("Go"))
        compose.onNodeWithTag("task_daily_checkin").performClick()
        // Tapping the daily task sets checkinSheetVisible, and the test ends once that flag turns
        // true.
        compose.waitUntil(5_000) { compose.viewModel.checkinSheetVisible.value }
    }
}
