/*
 * Holds the Room row for a paired NFC tag in table nfc_tags, along with the action a touch
 * triggers.
 */
package me.brirenor.app.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room assigns id when it is 0; endSessionBristolType is nullable, so a tag may have no preset
 * type.
 */
@Entity(tableName = "nfc_tags")
data class NfcTag(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val tagId: String, // NFC tag unique ID
    val name: String,
    val location: String? = null,
    val isOnline: Boolean = true,
    val pairedAt: Long = System.currentTimeMillis(),
    /** 见 [NfcTagQuickAction.name] */
    val quickAction: NfcTagQuickAction = NfcTagQuickAction.OPEN_CHECKIN,
    /** 1–7 */
    val endSessionBristolType: Int? = null,
)
