/*
 * Builds a ReminderSettings value from each upstream preferences snapshot and fills each unset key
 * with a default, so every emission is a complete object.
 */
package me.brirenor.app.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import me.brirenor.app.data.model.ReminderSettings

/**
 * 提醒设置 Flow
 */
class ReminderSettingsFlow(private val upstream: Flow<Preferences>) : Flow<ReminderSettings> {
    override suspend fun collect(collector: FlowCollector<ReminderSettings>) {
        // The arguments are positional, so their order must match the ReminderSettings
        // constructor. With nothing stored, every switch is on and the times are 08:00, 12:00 and
        // 20:00.
        upstream.collect { prefs ->
            collector.emit(
                ReminderSettings(
                    prefs[UserRepository.KEY_REMINDER_ENABLED] ?: true,
                    prefs[UserRepository.KEY_REMINDER_MORNING] ?: "08:00",
                    prefs[UserRepository.KEY_REMINDER_NOON] ?: "12:00",
                    prefs[UserRepository.KEY_REMINDER_EVENING] ?: "20:00",
                    prefs[UserRepository.KEY_REMINDER_MORNING_ON] ?: true,
                    prefs[UserRepository.KEY_REMINDER_NOON_ON] ?: true,
                    prefs[UserRepository.KEY_REMINDER_EVENING_ON] ?: true,
                    prefs[UserRepository.KEY_SMART_REMINDER] ?: true
                )
            )
        }
    }
}
