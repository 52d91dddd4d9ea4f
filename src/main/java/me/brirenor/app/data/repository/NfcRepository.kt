package me.brirenor.app.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.brirenor.app.data.brirenorPreferencesDataStore
import me.brirenor.app.data.model.NfcTag
import me.brirenor.app.data.model.NfcTagQuickAction

class NfcRepository(private val context: Context) {

    private val dataStore: DataStore<Preferences> = context.brirenorPreferencesDataStore

    val nfcTags: Flow<List<NfcTag>> = dataStore.data.map { prefs ->
        val raw = prefs[KEY_NFC_TAGS]
        if (raw.isNullOrEmpty()) {
            emptyList()
        } else {
            // Any parse failure falls back to an empty list
            runCatching {
                // Segments with fewer than three comma-separated fields, such as the empty one
                // after a trailing ";", are dropped without discarding the rest.
                raw.split(";").mapNotNull { parseTagSegment(it) }
            }.getOrElse { emptyList() }
        }
    }

    suspend fun addNfcTag(tag: NfcTag) = tagWrites.withLock {
        val current = nfcTags.first().toMutableList()
        // New ids are one above the current maximum, or 1 when the list is empty; ids 2 and 5 give
        // 6, so a deleted top id can be handed out again.
        val newId = (current.maxOfOrNull { it.id } ?: 0L) + 1L
        current.add(tag.copy(id = newId))
        persistAll(current)
    }

    suspend fun updateNfcTag(tag: NfcTag) = tagWrites.withLock {
        // If no stored tag has this id, the list is written back unchanged.
        val current = nfcTags.first().map { if (it.id == tag.id) tag else it }
        persistAll(current)
    }

    suspend fun deleteNfcTag(id: Long) = tagWrites.withLock {
        val current = nfcTags.first().filter { it.id != id }
        persistAll(current)
    }

    suspend fun hasTagId(tagId: String): Boolean =
        nfcTags.first().any { it.tagId.equals(tagId, ignoreCase = true) }

    private suspend fun persistAll(tags: List<NfcTag>) {
        dataStore.edit { prefs ->
            if (tags.isEmpty()) {
                prefs.remove(KEY_NFC_TAGS)
            } else {
                prefs[KEY_NFC_TAGS] = tags.joinToString(";") { tag ->
                    serializeTag(tag)
                }
            }
        }
    }

    /** Stores the raw serialized tag list as is; a null or empty value clears it. */
    suspend fun replaceNfcTagsRaw(raw: String?) {
        dataStore.edit { prefs ->
            if (raw.isNullOrEmpty()) {
                prefs.remove(KEY_NFC_TAGS)
            } else {
                prefs[KEY_NFC_TAGS] = raw
            }
        }
    }

    companion object {
        val KEY_NFC_TAGS = stringPreferencesKey("nfc_tags")

        /** Each add, update and delete reads and writes the list under this lock, one at a time. */
        private val tagWrites = Mutex()

        /** Name and location may hold the separators; they are stored as %2C and %3B, "%" as %25. */
        private fun escapeField(value: String) =
            value.replace("%", "%25").replace(",", "%2C").replace(";", "%3B")

        private fun unescapeField(value: String) =
            value.replace("%3B", ";").replace("%2C", ",").replace("%25", "%")

        /**
         * Always writes seven fields; a null location or Bristol type becomes an empty string, which
         * parsing reads back as null.
         */
        internal fun serializeTag(tag: NfcTag): String {
            // Format: id,tagId,name,location,quickActionName[,endSessionBristolType[,pairedAt]]
            return listOf(
                tag.id.toString(),
                tag.tagId,
                escapeField(tag.name),
                escapeField(tag.location ?: ""),
                tag.quickAction.name,
                tag.endSessionBristolType?.toString() ?: "",
                tag.pairedAt.toString()
            ).joinToString(",")
        }

        internal fun parseTagSegment(tagStr: String): NfcTag? {
            val parts = tagStr.split(",")
            return when {
                // Fields past the seventh are ignored; a Bristol type that is non-numeric or outside
                // 1..7 is read as null; without a readable pairedAt the parse time stands in.
                parts.size >= 6 -> NfcTag(
                    id = parts[0].toLongOrNull() ?: 0L,
                    tagId = parts[1],
                    name = unescapeField(parts[2]),
                    location = parts.getOrNull(3)?.takeIf { it.isNotBlank() }?.let(::unescapeField),
                    quickAction = NfcTagQuickAction.fromStorage(parts.getOrNull(4)),
                    endSessionBristolType = parts[5].toIntOrNull()?.takeIf { it in 1..7 },
                    pairedAt = parts.getOrNull(6)?.toLongOrNull() ?: System.currentTimeMillis()
                )

                parts.size == 5 -> NfcTag(
                    id = parts[0].toLongOrNull() ?: 0L,
                    tagId = parts[1],
                    name = parts[2],
                    location = parts.getOrNull(3)?.takeIf { it.isNotBlank() },
                    quickAction = NfcTagQuickAction.fromStorage(parts[4]),
                    endSessionBristolType = null
                )

                // Three or four fields leave the quick action at the NfcTag default; an
                // unparseable id becomes 0.
                parts.size >= 3 -> NfcTag(
                    id = parts[0].toLongOrNull() ?: 0L,
                    tagId = parts[1],
                    name = parts[2],
                    location = parts.getOrNull(3)?.takeIf { it.isNotBlank() }
                )

                else -> null
            }
        }
    }
}
