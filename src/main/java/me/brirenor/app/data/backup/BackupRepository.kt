/*
 * Serializes the app's check-in records, a fixed set of user preferences and the raw NFC tag text
 * into one indented JSON document, and rebuilds app state from such a document. Export takes one
 * snapshot of the preferences store plus the record list from CheckinRepository. Restore parses
 * and checks the whole document first. It then clears the preferences store, writes back the
 * listed keys, replaces the NFC data and every record, and recomputes aggregates. Last, it
 * reapplies reminder schedules and the app language from the restored settings. The JSON
 * preference names are shared by prefsToJson and applyPrefsFromJson, so a rename must be made in
 * both.
 */
package me.brirenor.app.data.backup

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import java.time.Instant
import kotlinx.coroutines.flow.first
import me.brirenor.app.R
import me.brirenor.app.data.brirenorPreferencesDataStore
import me.brirenor.app.data.model.CheckinRecord
import me.brirenor.app.data.repository.CheckinRepository
import me.brirenor.app.data.repository.NfcRepository
import me.brirenor.app.data.repository.UserRepository
import me.brirenor.app.locale.AppLocaleHelper
import me.brirenor.app.locale.withAppLocaleResources
import me.brirenor.app.reminder.ReminderScheduler
import org.json.JSONArray
import org.json.JSONObject

/**
 * 导出/恢复 JSON：打卡记录（Bristol、时长、时间、备注、AI、创建时间、照片路径等），
 * 另带关键偏好与 NFC 原始 JSON。
 */
class BackupRepository(private val context: Context) {
    /**
     * The same store that restore clears wholesale, so a key that applyPrefsFromJson does not
     * write back and nfcRepo does not rewrite is absent after a restore.
     */
    private val dataStore = context.brirenorPreferencesDataStore
    private val checkinRepo = CheckinRepository(context)
    private val userRepo = UserRepository(context)
    private val nfcRepo = NfcRepository(context)

    /**
     * Top-level key names of the backup document; export writes them and restore reads them.
     */
    companion object {
        const val KEY_SCHEMA = "schema"
        const val KEY_EXPORTED_AT = "exportedAt"
        const val KEY_APP_ID = "appId"
        const val KEY_PREFS = "preferences"
        const val KEY_NFC_RAW = "nfc_tags_raw"
        const val KEY_CHECKINS = "checkins"
        // Restore rejects any document whose schema is below this value, including one with no
        // schema field, which is read as 0; higher values are accepted.
        private const val SCHEMA_VERSION = 1
    }

    /**
     * Calls ensureMigrated before reading records, the same step restore takes before writing
     * them.
     */
    suspend fun exportToJsonString(): String {
        checkinRepo.ensureMigrated()
        // A single first() snapshot, so the exported preferences and the NFC raw text come from
        // the same state of the store.
        val prefs = dataStore.data.first()
        val checkins = checkinRepo.getAllCheckinsForBackup()

        val root = JSONObject().apply {
            put(KEY_SCHEMA, SCHEMA_VERSION)
            put(KEY_EXPORTED_AT, Instant.now().toString())
            put(KEY_APP_ID, context.packageName)
            put(KEY_PREFS, prefsToJson(prefs))
            // The stored NFC text is exported unchanged as a JSON string. A missing key becomes
            // JSON null, which restore reads as no tags.
            put(KEY_NFC_RAW, prefs[NfcRepository.KEY_NFC_TAGS] ?: JSONObject.NULL)
            val arr = JSONArray()
            for (r in checkins) arr.put(checkinToJson(r))
            put(KEY_CHECKINS, arr)
        }
        // Pretty-printed with an indent of two spaces per level.
        return root.toString(2)
    }

    suspend fun restoreFromJsonString(json: String) {
        // Leading and trailing whitespace is trimmed. Malformed JSON throws here, before anything
        // is changed.
        val root = JSONObject(json.trim())
        val schema = root.optInt(KEY_SCHEMA, 0)
        // Example: {"schema":0} or a document with no schema field gives 0, and 0 < 1, so it
        // throws with the message from the app-locale resources.
        if (schema < SCHEMA_VERSION) {
            val ctx = context.applicationContext.withAppLocaleResources()
            throw IllegalStateException(ctx.getString(R.string.backup_error_unsupported_schema))
        }
        // A missing checkins array yields zero records, and replaceAllCheckins later leaves the
        // store with no records at all.
        val checkinsArr = root.optJSONArray(KEY_CHECKINS) ?: JSONArray()
        // Every record is parsed before the first write, so a record without date or time throws
        // here and the stored data is left as it was.
        val checkins = buildList {
            for (i in 0 until checkinsArr.length()) {
                add(jsonToCheckin(checkinsArr.getJSONObject(i)))
            }
        }
        checkinRepo.ensureMigrated()
        val prefsObj = root.optJSONObject(KEY_PREFS)
        // Clearing and refilling in one edit block commits them together. With no preferences
        // object, the store ends up empty.
        dataStore.edit { p ->
            p.clear()
            if (prefsObj != null) applyPrefsFromJson(p, prefsObj)
        }
        // An absent key, JSON null and an empty string all become null, and that null is passed to
        // replaceNfcTagsRaw.
        val nfcRaw = if (root.has(KEY_NFC_RAW) && !root.isNull(KEY_NFC_RAW)) {
            root.getString(KEY_NFC_RAW).takeIf { it.isNotEmpty() }
        } else null
        nfcRepo.replaceNfcTagsRaw(nfcRaw)

        checkinRepo.replaceAllCheckins(checkins)
        // Runs after replaceAllCheckins, so the aggregates are derived from the restored records.
        checkinRepo.computeAndPersistAggregates(userRepo)
        // Read after the preferences edit, so the scheduler and the locale follow the restored
        // values, not the previous ones.
        val settings = userRepo.reminderSettings.first()
        ReminderScheduler.applySettings(context, settings)
        val lang = userRepo.appLanguage.first()
        AppLocaleHelper.apply(lang)
    }

    /**
     * Exports only these keys, under snake_case JSON names that applyPrefsFromJson must read back
     * with the same spelling.
     */
    private fun prefsToJson(prefs: Preferences): JSONObject {
        val o = JSONObject()
        putOptString(o, "nickname", prefs[UserRepository.KEY_NICKNAME])
        putOptString(o, "avatar_url", prefs[UserRepository.KEY_AVATAR_URL])
        putOptInt(o, "total_points", prefs[UserRepository.KEY_TOTAL_POINTS])
        putOptInt(o, "current_streak", prefs[UserRepository.KEY_CURRENT_STREAK])
        putOptInt(o, "longest_streak", prefs[UserRepository.KEY_LONGEST_STREAK])
        putOptInt(o, "level", prefs[UserRepository.KEY_LEVEL])
        putOptInt(o, "total_checkins_records", prefs[UserRepository.KEY_TOTAL_CHECKINS])
        putOptInt(o, "distinct_checkin_days", prefs[UserRepository.KEY_DISTINCT_DAYS])
        putOptString(o, "weather_theme", prefs[UserRepository.KEY_WEATHER_THEME])
        putOptBoolean(o, "weather_header_follows_actual", prefs[UserRepository.KEY_WEATHER_HEADER_FOLLOWS_ACTUAL])
        putOptString(o, "custom_bg", prefs[UserRepository.KEY_CUSTOM_BG])
        putOptBoolean(o, "reminder_enabled", prefs[UserRepository.KEY_REMINDER_ENABLED])
        putOptString(o, "reminder_morning", prefs[UserRepository.KEY_REMINDER_MORNING])
        putOptString(o, "reminder_noon", prefs[UserRepository.KEY_REMINDER_NOON])
        putOptString(o, "reminder_evening", prefs[UserRepository.KEY_REMINDER_EVENING])
        putOptBoolean(o, "reminder_morning_on", prefs[UserRepository.KEY_REMINDER_MORNING_ON])
        putOptBoolean(o, "reminder_noon_on", prefs[UserRepository.KEY_REMINDER_NOON_ON])
        putOptBoolean(o, "reminder_evening_on", prefs[UserRepository.KEY_REMINDER_EVENING_ON])
        putOptBoolean(o, "smart_reminder", prefs[UserRepository.KEY_SMART_REMINDER])
        putOptBoolean(o, "privacy_policy_accepted", prefs[UserRepository.KEY_PRIVACY_POLICY_ACCEPTED])
        putOptBoolean(o, "checkin_photo_privacy_hint_skip", prefs[UserRepository.KEY_CHECKIN_PHOTO_PRIVACY_HINT_SKIP])
        putOptString(o, "app_language", prefs[UserRepository.KEY_APP_LANGUAGE])
        return o
    }

    /**
     * Each value is written only when its helper returns non-null. Because the store was cleared
     * just before, a missing or skipped entry leaves that key absent. An app_language other than
     * the three handled codes, for example "fr", is ignored and the key stays unset.
     */
    private fun applyPrefsFromJson(m: MutablePreferences, j: JSONObject) {
        optStringOrNull(j, "nickname")?.let { m[UserRepository.KEY_NICKNAME] = it }
        optStringOrNull(j, "avatar_url")?.let { m[UserRepository.KEY_AVATAR_URL] = it }
        optIntOrSkip(j, "total_points")?.let { m[UserRepository.KEY_TOTAL_POINTS] = it }
        optIntOrSkip(j, "current_streak")?.let { m[UserRepository.KEY_CURRENT_STREAK] = it }
        optIntOrSkip(j, "longest_streak")?.let { m[UserRepository.KEY_LONGEST_STREAK] = it }
        optIntOrSkip(j, "level")?.let { m[UserRepository.KEY_LEVEL] = it }
        optIntOrSkip(j, "total_checkins_records")?.let { m[UserRepository.KEY_TOTAL_CHECKINS] = it }
        optIntOrSkip(j, "distinct_checkin_days")?.let { m[UserRepository.KEY_DISTINCT_DAYS] = it }
        optStringOrNull(j, "weather_theme")?.let { m[UserRepository.KEY_WEATHER_THEME] = it }
        optBooleanOrSkip(j, "weather_header_follows_actual")?.let { m[UserRepository.KEY_WEATHER_HEADER_FOLLOWS_ACTUAL] = it }
        optStringOrNull(j, "custom_bg")?.let { m[UserRepository.KEY_CUSTOM_BG] = it }
        optBooleanOrSkip(j, "reminder_enabled")?.let { m[UserRepository.KEY_REMINDER_ENABLED] = it }
        optStringOrNull(j, "reminder_morning")?.let { m[UserRepository.KEY_REMINDER_MORNING] = it }
        optStringOrNull(j, "reminder_noon")?.let { m[UserRepository.KEY_REMINDER_NOON] = it }
        optStringOrNull(j, "reminder_evening")?.let { m[UserRepository.KEY_REMINDER_EVENING] = it }
        optBooleanOrSkip(j, "reminder_morning_on")?.let { m[UserRepository.KEY_REMINDER_MORNING_ON] = it }
        optBooleanOrSkip(j, "reminder_noon_on")?.let { m[UserRepository.KEY_REMINDER_NOON_ON] = it }
        optBooleanOrSkip(j, "reminder_evening_on")?.let { m[UserRepository.KEY_REMINDER_EVENING_ON] = it }
        optBooleanOrSkip(j, "smart_reminder")?.let { m[UserRepository.KEY_SMART_REMINDER] = it }
        optBooleanOrSkip(j, "privacy_policy_accepted")?.let { m[UserRepository.KEY_PRIVACY_POLICY_ACCEPTED] = it }
        optBooleanOrSkip(j, "checkin_photo_privacy_hint_skip")?.let { m[UserRepository.KEY_CHECKIN_PHOTO_PRIVACY_HINT_SKIP] = it }
        // "system" 表示跟随系统：移除键；仅接受已支持的语言代码
        optStringOrNull(j, "app_language")?.let { code ->
            when (code) {
                "system" -> m.remove(UserRepository.KEY_APP_LANGUAGE)
                "en", "zh" -> m[UserRepository.KEY_APP_LANGUAGE] = code
            }
        }
    }

    /**
     * The record id is not exported. Absent note, analysis and photo path are written as JSON null
     * rather than being left out.
     */
    private fun checkinToJson(r: CheckinRecord): JSONObject = JSONObject().apply {
        put("date", r.date)
        put("time", r.time)
        put("bristolType", r.bristolType)
        put("duration", r.duration)
        put("note", r.note ?: JSONObject.NULL)
        put("aiAnalysis", r.aiAnalysis ?: JSONObject.NULL)
        put("source", r.source)
        put("createdAt", r.createdAt)
        put("photoPath", r.photoPath ?: JSONObject.NULL)
    }

    /**
     * Only date and time are required; a missing one throws. Every restored record gets id 0.
     * Example: {"date":"d","time":"t"} gives bristolType 4, duration 0, source "MANUAL" and a
     * createdAt set to the moment of restore.
     */
    private fun jsonToCheckin(o: JSONObject): CheckinRecord = CheckinRecord(
        id = 0L,
        date = o.getString("date"),
        time = o.getString("time"),
        bristolType = o.optInt("bristolType", 4),
        duration = o.optInt("duration", 0),
        note = optStringOrNull(o, "note"),
        aiAnalysis = optStringOrNull(o, "aiAnalysis"),
        photoPath = optStringOrNull(o, "photoPath"),
        source = o.optString("source", "MANUAL"),
        createdAt = o.optLong("createdAt", System.currentTimeMillis()),
    )
}
