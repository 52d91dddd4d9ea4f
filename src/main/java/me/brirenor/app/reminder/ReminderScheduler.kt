package me.brirenor.app.reminder

import android.content.Context
import me.brirenor.app.data.model.ReminderSettings

// STUB: replaced by the components work (issue 5).
object ReminderScheduler {
    fun applySettings(context: Context, settings: ReminderSettings) {
    }
}
