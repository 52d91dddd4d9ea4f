/*
 * Holds the Room row for one check-in in table checkin_records; date and time are stored as
 * separate strings, and creation time as epoch milliseconds.
 */
package me.brirenor.app.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at 0 lets Room assign the key on insert. The createdAt field is stored in the column
 * named timestamp.
 */
@Entity(tableName = "checkin_records")
data class CheckinRecord(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val date: String, // 2026-07-12
    val time: String, // 08:32
    val bristolType: Int, // 1-7
    val duration: Int, // seconds
    val note: String? = null,
    val aiAnalysis: String? = null,
    val photoPath: String? = null,
    val source: String = "MANUAL", // MANUAL | NFC | WIDGET | WIDGET_QUICK（与 CheckinSource.name 一致）
    @ColumnInfo(name = "timestamp") val createdAt: Long = System.currentTimeMillis(),
)
