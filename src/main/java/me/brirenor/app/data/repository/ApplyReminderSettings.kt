/*
 * Writes every field of a ReminderSettings into the given mutable preferences, one key per field:
 * the master switch, the three slot times, their per-slot switches and the smart-reminder flag.
 */
package me.brirenor.app.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import me.brirenor.app.data.model.ReminderSettings

internal fun MutablePreferences.applyReminderSettings(settings: ReminderSettings) {
    this[UserRepository.KEY_REMINDER_ENABLED] = settings.enabled
    this[UserRepository.KEY_REMINDER_MORNING] = settings.morningTime
    this[UserRepository.KEY_REMINDER_NOON] = settings.noonTime
    this[UserRepository.KEY_REMINDER_EVENING] = settings.eveningTime
    this[UserRepository.KEY_REMINDER_MORNING_ON] = settings.morningEnabled
    this[UserRepository.KEY_REMINDER_NOON_ON] = settings.noonEnabled
    this[UserRepository.KEY_REMINDER_EVENING_ON] = settings.eveningEnabled
    this[UserRepository.KEY_SMART_REMINDER] = settings.smartReminder
}
