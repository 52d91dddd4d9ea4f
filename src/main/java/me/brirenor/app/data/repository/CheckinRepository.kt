/*
 * Serves check-in records from a database DAO and clears legacy check-in data from a preferences
 * DataStore. Reads are exposed as flows, and most writes go straight to the DAO. A one-time
 * migration, guarded by a mutex and a flag, copies a legacy pipe-separated "today" entry into the
 * database. Backup export and full replacement run this migration first. Summary figures are
 * computed from stored dates and the record count, then handed to UserRepository.
 */
package me.brirenor.app.data.repository

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.brirenor.app.data.brirenorPreferencesDataStore
import me.brirenor.app.data.local.CheckinDao
import me.brirenor.app.data.local.CheckinStatsHelper
import me.brirenor.app.data.local.BrirenorMeDatabase
import me.brirenor.app.data.model.CheckinRecord

class CheckinRepository(
    private val context: Context,
) {
    private val dao: CheckinDao = BrirenorMeDatabase.getInstance(context).checkinDao()
    private val dataStore = context.brirenorPreferencesDataStore

    /** 保证旧版偏好数据只迁移一次 */
    private val migrateMutex = Mutex()
    /**
     * Read and written only while holding the mutex. The flag is per instance, so a new repository
     * reads preferences again, but it finds nothing once the keys are gone.
     */
    private var migrated = false

    val allRecords: Flow<List<CheckinRecord>> = dao.observeAll()

    fun observeForDate(date: String): Flow<List<CheckinRecord>> = dao.observeForDate(date)

    /**
     * The date is fixed when the repository is built, so this flow keeps following that day even
     * after midnight.
     */
    val todayRecords: Flow<List<CheckinRecord>> =
        dao.observeForDate(LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE))

    /**
     * Which record counts as latest depends on the order the DAO query returns. Emits null when
     * the day has no records.
     */
    val todayLatestCheckin: Flow<CheckinRecord?> =
        todayRecords.map { list -> list.firstOrNull() }

    /** 将旧版偏好中以 "|" 分隔保存的今日打卡写入数据库，并删除旧的偏好键 */
    suspend fun ensureMigrated() {
        migrateMutex.withLock {
            if (migrated) return@withLock
            val prefs = dataStore.data.first()
            val s = prefs[KEY_TODAY_CHECKIN]
            if (s != null) {
                // A failure while parsing or inserting is swallowed, and the keys below are still
                // removed, so the entry is never retried.
                runCatching {
                    val parts = s.split("|")
                    // Field 0 is ignored. For example, "x|30|08:15|abc|4" gives a record of today
                    // at 08:15 lasting 30 minutes with Bristol type 4; field 3 is not kept.
                    if (parts.size >= 5) {
                        // Minutes become seconds, so "30" is stored as 1800. Non-numeric fields
                        // fall back to 0. A blank or absent sixth field leaves photoPath null.
                        val rec =
                            CheckinRecord(
                                id = 0L,
                                date = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE),
                                time = parts[2],
                                duration = (parts[1].toIntOrNull() ?: 0) * 60,
                                bristolType = parts[4].toIntOrNull() ?: 0,
                                photoPath =
                                    parts.getOrNull(5)?.takeIf { it.isNotBlank() },
                                note = null,
                                source = "MANUAL",
                            )
                        dao.insert(rec)
                    }
                }
                dataStore.edit {
                    it.remove(KEY_TODAY_CHECKIN)
                    it.remove(KEY_LAST_CHECKIN_DATE)
                }
            }
            // Set even when no legacy key existed, so later calls skip the DataStore read.
            migrated = true
        }
    }

    suspend fun insertCheckin(record: CheckinRecord): Long = dao.insert(record)

    suspend fun updateCheckinPhotoPath(id: Long, relativePath: String?) {
        dao.updatePhotoPath(id, relativePath)
    }

    /** 保存布里斯托型、备注与 AI 报告 */
    suspend fun updateCheckinBristolNoteAndAi(
        id: Long,
        bristolType: Int,
        note: String?,
        aiAnalysis: String?,
    ) {
        dao.updateBristolNoteAndAi(id, bristolType, note, aiAnalysis)
    }

    suspend fun replaceAllCheckins(records: List<CheckinRecord>) {
        // Migrating first stops the legacy entry from being inserted later on top of the replaced
        // set.
        ensureMigrated()
        dao.replaceAllCheckins(records)
    }

    suspend fun getAllCheckinsForBackup(): List<CheckinRecord> {
        // Ensures a pending legacy entry is in the database before the export.
        ensureMigrated()
        return dao.getAllForBackup()
    }

    suspend fun computeAndPersistAggregates(userRepo: UserRepository) {
        // The total comes from all records, while the other three figures are derived from this
        // distinct date list.
        val dates = CheckinStatsHelper.distinctDatesFromStrings(dao.distinctDatesAsc())
        val totalCount = dao.countAll()
        userRepo.syncCheckinAggregates(
            totalCheckinCount = totalCount,
            totalCheckinDays = CheckinStatsHelper.distinctDayCount(dates),
            currentStreak = CheckinStatsHelper.currentStreak(dates),
            longestStreak = CheckinStatsHelper.longestStreak(dates),
        )
    }

    companion object {
        /**
         * Both keys are read or removed only by the migration.
         */
        val KEY_LAST_CHECKIN_DATE: Preferences.Key<String> = stringPreferencesKey("last_checkin_date")
        val KEY_TODAY_CHECKIN: Preferences.Key<String> = stringPreferencesKey("today_checkin")
    }
}
