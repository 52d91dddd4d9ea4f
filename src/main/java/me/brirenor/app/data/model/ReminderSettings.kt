/*
 * Immutable reminder preferences: a master switch plus morning, noon and evening slots, each with
 * its own time string and toggle.
 */
package me.brirenor.app.data.model

data class ReminderSettings(
    val enabled: Boolean = true,
    val morningTime: String = "08:00",
    val noonTime: String = "12:00",
    val eveningTime: String = "20:00",
    val morningEnabled: Boolean = true,
    val noonEnabled: Boolean = true,
    val eveningEnabled: Boolean = true,
    val smartReminder: Boolean = true
)
