/*
 * Checks the points and duration rules through MainViewModel and CheckinActiveSessionStore, with
 * no UI. Check-ins are saved through the view model, while earlier days are seeded straight into
 * CheckinRepository to build up streaks. Points are read both from the view model and from the
 * stored profile.
 */
package me.brirenor.app.checkin

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import me.brirenor.app.AppStateRule
import me.brirenor.app.data.model.CheckinRecord
import me.brirenor.app.data.repository.CheckinRepository
import me.brirenor.app.data.repository.UserRepository
import me.brirenor.app.session.CheckinActiveSessionStore
import me.brirenor.app.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class CheckinRulesTest {
    @get:Rule val appState = AppStateRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Saves a check-in of [type] and returns the points it earned. */
    private fun MainViewModel.checkIn(type: Int): Int {
        selectBristolType(type)
        completeCheckin()
        // Saving is asynchronous, so the loop idles the main looper until the success flag is set
        // and fails after 5 seconds of wall time.
        val deadline = System.currentTimeMillis() + 5000
        while (!showCheckinSuccess.value) {
            assertTrue(System.currentTimeMillis() < deadline)
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        // The success state is hidden before the next call, so that call's loop waits for its own
        // save; earnedPoints still holds this save's value.
        hideCheckinSuccess()
        return earnedPoints.value
    }

    /** One record at noon on each of the given days before today. */
    private fun recordDaysBefore(days: IntRange) = runBlocking {
        // Dates are UTC days with each record at noon, so the seeded days never fall on today.
        val today = LocalDate.now(ZoneOffset.UTC)
        for (i in days) {
            val day = today.minusDays(i.toLong())
            CheckinRepository(app).insertCheckin(
                CheckinRecord(
                    date = day.toString(), time = "12:00", bristolType = 4, duration = 60,
                    createdAt = day.atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli(),
                ),
            )
        }
    }

    @Test
    fun pointsAddTypeFourTipAndStreakBonus() {
        val viewModel = MainViewModel(app)
        // 10, +2 for type 4, +2 for the health tip; a 1-day streak earns nothing more.
        assertEquals(14, viewModel.checkIn(4))
        recordDaysBefore(1..6)
        // Type 3 earns no type bonus; the 7-day streak adds 20.
        assertEquals(32, viewModel.checkIn(3))
        // Today's check-in plus the six seeded days make the 7-day streak.
        assertEquals(7, viewModel.streakAfterCheckin.value)
        // Days 7 to 29 extend the streak to 30 days. A type-4 check-in earns 14, and the extra 100
        // for this streak gives 114.
        recordDaysBefore(7..29)
        assertEquals(114, viewModel.checkIn(4))
        // The profile total equals the sum of the three saves, so every earned point was
        // persisted.
        assertEquals(14 + 32 + 114, runBlocking { UserRepository(app).userProfile.first().totalPoints })
    }

    @Test
    fun durationIsCappedAtTwoHours() {
        val viewModel = MainViewModel(app)
        // 9000 seconds is above the 7200-second cap, so the setter clamps it.
        viewModel.setDurationSeconds(9000)
        assertEquals(7200, viewModel.duration.value)

        // A session started three hours ago, read back by a new view model as after a restart.
        CheckinActiveSessionStore.startFreshSession(app)
        ShadowSystemClock.advanceBy(Duration.ofHours(3))
        // Three hours is 10800 seconds, but the stored session reports only the 7200 cap.
        assertEquals(7200, CheckinActiveSessionStore.currentDurationSec(app))
        val restarted = MainViewModel(app)
        assertTrue(restarted.isTimerRunning.value)
        // Toggling the resumed session pauses it and keeps the capped duration.
        restarted.toggleTimer()
        assertEquals(listOf(false, 7200), listOf(restarted.isTimerRunning.value, restarted.duration.value))
    }
}
