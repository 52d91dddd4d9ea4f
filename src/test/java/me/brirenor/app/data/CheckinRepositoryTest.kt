/*
 * Checks two CheckinRepository jobs against the preferences DataStore under Robolectric. The first
 * moves a legacy single-entry check-in into the record store. The second computes totals and
 * streaks and writes them to the user profile. Both tests run in runBlocking and read results back
 * through the repositories' suspend functions and flows.
 */
package me.brirenor.app.data

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import androidx.datastore.preferences.core.edit
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import me.brirenor.app.AppStateRule
import me.brirenor.app.data.model.CheckinRecord
import me.brirenor.app.data.repository.CheckinRepository
import me.brirenor.app.data.repository.UserRepository
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CheckinRepositoryTest {
    @get:Rule val appState = AppStateRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun legacyTodayCheckinMigratesOnceIntoARecord() = runBlocking {
        context.brirenorPreferencesDataStore.edit {
            // The legacy value is one pipe-separated string, and the assertions below fix which
            // parts land in the record.
            it[CheckinRepository.KEY_TODAY_CHECKIN] = "x|30|08:15|abc|4|photos/a.jpg"
        }
        val repo = CheckinRepository(context)
        repo.ensureMigrated()
        // A second migration call must not add a second record.
        repo.ensureMigrated()
        val records = repo.getAllCheckinsForBackup()
        assertEquals(1, records.size)
        val r = records.single()
        // The migrated record is dated today.
        assertEquals(LocalDate.now().toString(), r.date)
        assertEquals("08:15", r.time)
        // The legacy duration is in minutes and becomes 1800 seconds.
        assertEquals(30 * 60, r.duration)
        assertEquals(4, r.bristolType)
        assertEquals("photos/a.jpg", r.photoPath)
        // The legacy key is gone after migration.
        assertEquals(null, context.brirenorPreferencesDataStore.data.first()[CheckinRepository.KEY_TODAY_CHECKIN])
    }

    @Test
    fun aggregatesCountRecordsDaysAndStreak() = runBlocking {
        val repo = CheckinRepository(context)
        val today = LocalDate.now()
        // Two records today, one yesterday and one three days ago: four records over three days,
        // with nothing two days back.
        for ((day, n) in listOf(today to 2, today.minusDays(1) to 1, today.minusDays(3) to 1)) {
            repeat(n) {
                repo.insertCheckin(
                    CheckinRecord(
                        date = day.toString(), time = "08:00", bristolType = 4, duration = 60,
                        createdAt = day.atTime(12, 0).toInstant(java.time.ZoneOffset.UTC).toEpochMilli(),
                    ),
                )
            }
        }
        val users = UserRepository(context)
        repo.computeAndPersistAggregates(users)
        val profile = users.userProfile.first()
        assertEquals(4, profile.totalCheckins)
        assertEquals(3, profile.distinctCheckinDays)
        // The empty day two days back ends the streak after today and yesterday, so both current
        // and longest streak are 2.
        assertEquals(2, profile.currentStreak)
        assertEquals(2, profile.longestStreak)
        // todayRecords holds only today's two records.
        assertEquals(2, repo.todayRecords.first().size)
    }
}
