package me.brirenor.app.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import me.brirenor.app.data.model.ReminderSettings

object ReminderScheduler {
    /** Slot index of the alarm: 0 morning, 1 noon, 2 evening. */
    internal const val EXTRA_SLOT = "extra_reminder_slot"

    /** Whether the notification uses the smart text; refreshed on every applySettings. */
    internal const val EXTRA_SMART = "extra_reminder_smart"

    /**
     * One daily repeating alarm per enabled slot, each with its own request code. Every slot's
     * alarm is cancelled first, so disabled slots, and all slots when reminders are off, stay
     * cancelled. The alarms are inexact: no exact-alarm permission is declared.
     */
    fun applySettings(context: Context, settings: ReminderSettings) {
        val app = context.applicationContext
        val alarmManager = app.getSystemService(AlarmManager::class.java) ?: return
        val slots = listOf(
            settings.morningEnabled to settings.morningTime,
            settings.noonEnabled to settings.noonTime,
            settings.eveningEnabled to settings.eveningTime,
        )
        slots.forEachIndexed { slot, (slotEnabled, time) ->
            val pendingIntent = slotPendingIntent(app, slot, settings.smartReminder)
            alarmManager.cancel(pendingIntent)
            if (settings.enabled && slotEnabled) {
                alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    nextTriggerMillis(time),
                    AlarmManager.INTERVAL_DAY,
                    pendingIntent,
                )
            }
        }
    }

    /** The next moment at the "HH:mm" time: today if it is still ahead, otherwise tomorrow. */
    private fun nextTriggerMillis(time: String): Long {
        val now = LocalDateTime.now()
        var at = LocalDateTime.of(LocalDate.now(), LocalTime.parse(time))
        if (!at.isAfter(now)) at = at.plusDays(1)
        return at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }

    private fun slotPendingIntent(context: Context, slot: Int, smart: Boolean): PendingIntent {
        val intent = Intent(context, ReminderAlarmReceiver::class.java).apply {
            putExtra(EXTRA_SLOT, slot)
            putExtra(EXTRA_SMART, smart)
        }
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE_BASE + slot,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private const val REQUEST_CODE_BASE = 7300
}
