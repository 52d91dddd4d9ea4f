/*
 * Room queries over check-in records, either streamed as Flows or run once as suspend calls. Rows
 * are grouped by the UTC day of their millisecond timestamp, and a transactional replace swaps the
 * whole table for a backup list.
 */
package me.brirenor.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow
import me.brirenor.app.data.model.CheckinRecord

@Dao
interface CheckinDao {
    /**
     * The timestamp is in milliseconds, so it is divided by 1000 before SQLite's date() turns it
     * into a UTC YYYY-MM-DD string. The date argument must match that form exactly.
     */
    @Query("SELECT * FROM checkin_records WHERE date(timestamp / 1000, 'unixepoch') = :date ORDER BY timestamp DESC")
    fun observeForDate(date: String): Flow<List<CheckinRecord>>

    @Query("SELECT * FROM checkin_records ORDER BY timestamp DESC")
    fun observeAll(): Flow<List<CheckinRecord>>

    @Query("SELECT * FROM checkin_records ORDER BY timestamp ASC")
    suspend fun getAllForBackup(): List<CheckinRecord>

    @Insert
    suspend fun insert(record: CheckinRecord): Long

    /**
     * Yields one ISO day string per UTC day that has a record, oldest first. This is the input
     * form CheckinStatsHelper.distinctDatesFromStrings parses.
     */
    @Query("SELECT DISTINCT date(timestamp / 1000, 'unixepoch') AS d FROM checkin_records ORDER BY d ASC")
    suspend fun distinctDatesAsc(): List<String>

    @Query("SELECT COUNT(*) FROM checkin_records")
    suspend fun countAll(): Int

    @Query("DELETE FROM checkin_records")
    suspend fun deleteAll()

    @Query(
        "SELECT COUNT(*) FROM checkin_records " +
            "WHERE date(timestamp / 1000, 'unixepoch') = :date",
    )
    suspend fun countForDate(date: String): Int

    @Query(
        "UPDATE checkin_records SET bristolType = :bristolType, note = :note, " +
            "aiAnalysis = :aiAnalysis WHERE id = :id",
    )
    /**
     * All three columns are overwritten together, so a null note or aiAnalysis clears the stored
     * value. An id with no row changes nothing.
     */
    suspend fun updateBristolNoteAndAi(
        id: Long,
        bristolType: Int,
        note: String?,
        aiAnalysis: String?,
    )

    /**
     * Passing null clears the stored photo path.
     */
    @Query("UPDATE checkin_records SET photoPath = :path WHERE id = :id")
    suspend fun updatePhotoPath(id: Long, path: String?)

    /**
     * 整体替换：先 [deleteAll]，再按序 [insert]（id 置 0 以重新生成），在同一事务中完成。
     */
    @Transaction
    suspend fun replaceAllCheckins(records: List<CheckinRecord>) {
        // Every existing row is removed before the first insert, so an empty list leaves the table
        // empty; a failed insert rolls the delete back with it.
        deleteAll()
        records.forEach { row -> insert(row.copy(id = 0L)) }
    }
}
