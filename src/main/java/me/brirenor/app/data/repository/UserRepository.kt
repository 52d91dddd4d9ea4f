/*
 * Keeps the user's preferences and profile counters in one Preferences DataStore and exposes each
 * group as a Flow mapped from the same data snapshots. Each flow fills absent keys with defaults,
 * so a fresh install reads as language "system", zero counters, level 1 and reminders at 08:00,
 * 12:00 and 21:00. Each write is a suspend function that runs one dataStore.edit transaction.
 * Values that belong together, such as the reminder fields or the check-in aggregates, are written
 * in a single edit so collectors never see half an update.
 */
package me.brirenor.app.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import me.brirenor.app.R
import me.brirenor.app.data.brirenorPreferencesDataStore
import me.brirenor.app.data.model.ReminderSettings
import me.brirenor.app.data.model.UserProfile
import me.brirenor.app.data.model.WeatherTheme
import me.brirenor.app.locale.withLanguageResources

/**
 * The context does two jobs: it reaches the DataStore, and it resolves the default nickname in
 * whichever language is stored.
 */
class UserRepository(private val context: Context) {

    /**
     * DataStore persists the key strings, not the constant names. For example, KEY_TOTAL_CHECKINS
     * is stored as "total_checkins_records". Renaming a string leaves old values unread, and the
     * flows fall back to their defaults.
     */
    companion object {
        val KEY_NICKNAME = stringPreferencesKey("nickname")
        val KEY_AVATAR_URL = stringPreferencesKey("avatar_url")
        val KEY_TOTAL_POINTS = intPreferencesKey("total_points")
        val KEY_CURRENT_STREAK = intPreferencesKey("current_streak")
        val KEY_LONGEST_STREAK = intPreferencesKey("longest_streak")
        val KEY_LEVEL = intPreferencesKey("level")
        val KEY_TOTAL_CHECKINS = intPreferencesKey("total_checkins_records")
        val KEY_DISTINCT_DAYS = intPreferencesKey("distinct_checkin_days")
        val KEY_WEATHER_THEME = stringPreferencesKey("weather_theme")
        val KEY_WEATHER_HEADER_FOLLOWS_ACTUAL =
            booleanPreferencesKey("weather_header_follows_actual")
        val KEY_CUSTOM_BG = stringPreferencesKey("custom_bg")
        val KEY_REMINDER_ENABLED = booleanPreferencesKey("reminder_enabled")
        val KEY_REMINDER_MORNING = stringPreferencesKey("reminder_morning")
        val KEY_REMINDER_NOON = stringPreferencesKey("reminder_noon")
        val KEY_REMINDER_EVENING = stringPreferencesKey("reminder_evening")
        val KEY_REMINDER_MORNING_ON = booleanPreferencesKey("reminder_morning_on")
        val KEY_REMINDER_NOON_ON = booleanPreferencesKey("reminder_noon_on")
        val KEY_REMINDER_EVENING_ON = booleanPreferencesKey("reminder_evening_on")
        val KEY_SMART_REMINDER = booleanPreferencesKey("smart_reminder")
        val KEY_PRIVACY_POLICY_ACCEPTED = booleanPreferencesKey("privacy_policy_accepted")
        val KEY_APP_LANGUAGE = stringPreferencesKey("app_language")
        /** 首次打开「选照片」前的政策说明：是否永久跳过 */
        val KEY_CHECKIN_PHOTO_PRIVACY_HINT_SKIP =
            booleanPreferencesKey("checkin_photo_privacy_hint_skip")

        /** [avatar_url] 为 emoji 时的前缀，例如 `emoji:😎` */
        const val AVATAR_PREFIX_EMOJI = "emoji:"
    }

    /**
     * Every flow and every edit goes through this single instance. DataStore runs edits one at a
     * time, so read-modify-write steps such as addPoints do not lose concurrent updates.
     */
    private val dataStore = context.brirenorPreferencesDataStore

    // ─── 自定义 app 语言（System | zh | en）────

    val appLanguage: Flow<String> = dataStore.data.map { preferences ->
        val v = preferences[KEY_APP_LANGUAGE] ?: "system"
        // Any other stored value, for example "fr", reads as "system", so collectors only ever see
        // three values.
        if (v == "zh" || v == "en") v else "system"
    }

    suspend fun setAppLanguage(tag: String) {
        // Only an exact "zh" or "en" is kept. Something like "zh-CN" or "" becomes "system".
        val normalized = when (tag) {
            "zh", "en" -> tag
            else -> "system"
        }
        dataStore.edit { preferences ->
            if (normalized == "system") {
                // "system" is stored as an absent key, so it matches the read-side default. In
                // that case userProfile passes null to withLanguageResources.
                preferences.remove(KEY_APP_LANGUAGE)
            } else {
                preferences[KEY_APP_LANGUAGE] = normalized
            }
        }
    }

    /** 签到「选照片」弹窗内勾选「不再提示」后为 true。 */
    val checkinPhotoPrivacyHintSkip: Flow<Boolean> = dataStore.data.map { preferences ->
        preferences[KEY_CHECKIN_PHOTO_PRIVACY_HINT_SKIP] ?: false
    }

    suspend fun setCheckinPhotoPrivacyHintSkipForever(skip: Boolean) {
        // Writing false clears the skip flag again, so the hint can be re-enabled.
        dataStore.edit { it[KEY_CHECKIN_PHOTO_PRIVACY_HINT_SKIP] = skip }
    }

    // ─── 隐私政策同意状态 ────────────────────
    val privacyPolicyAccepted: Flow<Boolean> = dataStore.data.map { preferences ->
        preferences[KEY_PRIVACY_POLICY_ACCEPTED] ?: false
    }

    suspend fun setPrivacyPolicyAccepted(accepted: Boolean) {
        dataStore.edit { preferences ->
            preferences[KEY_PRIVACY_POLICY_ACCEPTED] = accepted
        }
    }

    // ─── 用户档案 ────────────────────────
    val userProfile: Flow<UserProfile> = dataStore.data.map { preferences ->
        UserProfile(
            // The default follows the language stored in this same snapshot: it is emitted before
            // the new app locale is applied.
            nickname = preferences[KEY_NICKNAME]
                ?: context.withLanguageResources(preferences[KEY_APP_LANGUAGE]).getString(R.string.default_nickname),
            avatarUrl = preferences[KEY_AVATAR_URL] ?: "",
            totalPoints = preferences[KEY_TOTAL_POINTS] ?: 0,
            currentStreak = preferences[KEY_CURRENT_STREAK] ?: 0,
            longestStreak = preferences[KEY_LONGEST_STREAK] ?: 0,
            level = preferences[KEY_LEVEL] ?: 1,
            totalCheckins = preferences[KEY_TOTAL_CHECKINS] ?: 0,
            distinctCheckinDays = preferences[KEY_DISTINCT_DAYS] ?: 0
        )
    }

    /**
     * The nickname is stored as given, even when it is empty. Because "" is not null, the resource
     * default nickname then no longer applies.
     */
    suspend fun updateNickname(nickname: String) {
        dataStore.edit { preferences ->
            preferences[KEY_NICKNAME] = nickname
        }
    }

    suspend fun updateAvatarEmoji(emoji: String) {
        // Blank input such as "" or "  " falls back to the default emoji, so the stored value is
        // never the bare prefix.
        val value = if (emoji.isBlank()) "😎" else emoji
        // The stored value is prefix plus emoji, for example "emoji:😎". Readers use the prefix to
        // tell it apart from an image string in the same field.
        dataStore.edit { preferences ->
            preferences[KEY_AVATAR_URL] = "$AVATAR_PREFIX_EMOJI$value"
        }
    }

    /** 保存头像为 JPEG base64（ProfileAvatarCircle 直接解码；与 "emoji:" 前缀区分）。 */
    suspend fun updateAvatarImageBase64(jpegBase64: String) {
        // The image write runs inside this edit, so it lands in one transaction with whatever else
        // the extension changes.
        dataStore.edit { it.setAvatarImageBase64(jpegBase64) }
    }

    /**
     * Once the key is removed, userProfile emits "" for avatarUrl.
     */
    suspend fun clearAvatar() {
        dataStore.edit { preferences ->
            preferences.remove(KEY_AVATAR_URL)
        }
    }

    suspend fun addPoints(points: Int) {
        // The read and the write sit in the same edit, so two concurrent calls add up instead of
        // overwriting each other.
        dataStore.edit { preferences ->
            val current = preferences[KEY_TOTAL_POINTS] ?: 0
            // The sum is not clamped. For example, 120 plus 30 stores 150, and 120 plus -30 stores
            // 90. A sum beyond Int.MAX_VALUE wraps to a negative number.
            preferences[KEY_TOTAL_POINTS] = current + points
        }
    }

    /**
     * 同步签到汇总：总签到记录数、不同自然日、连续/最长连续、等级。
     * 积分不在此修改。
     */
    suspend fun syncCheckinAggregates(
        totalCheckinCount: Int,
        totalCheckinDays: Int,
        currentStreak: Int,
        longestStreak: Int
    ) {
        // All aggregates are written in one edit, so readers never see counts from two different
        // syncs. Level is only recomputed here, from distinct days through UserLevel.
        val edit = SyncCheckinAggregatesEdit(totalCheckinCount, totalCheckinDays, currentStreak, longestStreak)
        // The edit object is built before the transaction and applied to the mutable preferences
        // inside it, so all four counts and the level commit together.
        dataStore.edit { edit(it) }
    }

    // ─── 天气主题偏好 ─────────────────────
    // Stored by WeatherTheme.key, as setWeatherTheme and setCustomBg write it.
    val weatherTheme: Flow<WeatherTheme> = WeatherThemeFlow(dataStore.data)

    /** true：天气 Header 跟随实况主题；false：用户可手动选（默认） */
    val weatherHeaderFollowsActual: Flow<Boolean> = dataStore.data.map { preferences ->
        preferences[KEY_WEATHER_HEADER_FOLLOWS_ACTUAL] ?: false
    }

    /**
     * @param clearCustomBackground 默认 true：设置主题时同时清除自定义背景。
     */
    suspend fun setWeatherTheme(theme: WeatherTheme, clearCustomBackground: Boolean = true) {
        // Whatever the extension writes for the theme and the background lands in one transaction,
        // so weatherTheme and customBg update together.
        dataStore.edit { it.setWeatherTheme(theme, clearCustomBackground) }
    }

    suspend fun setWeatherHeaderFollowsActual(follow: Boolean) {
        // This flag is stored separately from the theme itself, so switching it leaves the chosen
        // theme as it is.
        dataStore.edit { it[KEY_WEATHER_HEADER_FOLLOWS_ACTUAL] = follow }
    }

    // ─── 自定义背景 ─────
    val customBg: Flow<String> = dataStore.data.map { preferences ->
        preferences[KEY_CUSTOM_BG] ?: ""
    }

    suspend fun setCustomBg(base64: String) {
        dataStore.edit { preferences ->
            if (base64.isBlank()) {
                // Only the background key is removed here; the stored theme is left unchanged.
                // After this, customBg emits "".
                preferences.remove(KEY_CUSTOM_BG)
            } else {
                // Also selects the custom theme.
                preferences.setCustomBg(base64)
            }
        }
    }

    // ─── 提醒设置 ────────────────────────
    val reminderSettings: Flow<ReminderSettings> = dataStore.data.map { preferences ->
        ReminderSettings(
            enabled = preferences[KEY_REMINDER_ENABLED] ?: false,
            morningTime = preferences[KEY_REMINDER_MORNING] ?: "08:00",
            noonTime = preferences[KEY_REMINDER_NOON] ?: "12:00",
            eveningTime = preferences[KEY_REMINDER_EVENING] ?: "21:00",
            morningEnabled = preferences[KEY_REMINDER_MORNING_ON] ?: true,
            noonEnabled = preferences[KEY_REMINDER_NOON_ON] ?: true,
            eveningEnabled = preferences[KEY_REMINDER_EVENING_ON] ?: true,
            smartReminder = preferences[KEY_SMART_REMINDER] ?: true
        )
    }

    suspend fun updateReminderSettings(settings: ReminderSettings) {
        // All eight reminder keys are written in one edit, so collectors of reminderSettings see a
        // consistent set. After the first save every key exists, and the read-side defaults stop
        // applying.
        dataStore.edit { preferences ->
            preferences[KEY_REMINDER_ENABLED] = settings.enabled
            // Times are stored as the given strings with no format check. Any parsing of values
            // like "08:00" happens wherever they are read.
            preferences[KEY_REMINDER_MORNING] = settings.morningTime
            preferences[KEY_REMINDER_NOON] = settings.noonTime
            preferences[KEY_REMINDER_EVENING] = settings.eveningTime
            preferences[KEY_REMINDER_MORNING_ON] = settings.morningEnabled
            preferences[KEY_REMINDER_NOON_ON] = settings.noonEnabled
            preferences[KEY_REMINDER_EVENING_ON] = settings.eveningEnabled
            // smartReminder is saved even when enabled is false, so turning reminders back on
            // restores the earlier choices.
            preferences[KEY_SMART_REMINDER] = settings.smartReminder
        }
    }
}
