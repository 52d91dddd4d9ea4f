/*
 * Suspending wrapper that reschedules reminder alarms through
 * MainViewModel.refreshReminderAlarmsSync.
 */
package me.brirenor.app

import me.brirenor.app.viewmodel.MainViewModel

internal suspend fun refreshPostNotifReminderAlarms(viewModel: MainViewModel) {
    viewModel.refreshReminderAlarmsSync()
}
