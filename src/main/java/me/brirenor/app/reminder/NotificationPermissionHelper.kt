package me.brirenor.app.reminder

import android.content.Context

// STUB: replaced by the components work (issue 5).
object NotificationPermissionHelper {
    fun canShowReminderNotifications(context: Context): Boolean = true
}
