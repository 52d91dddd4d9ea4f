/*
 * Suspending wrapper the ON_START observer launches to reschedule reminder alarms.
 */
package me.brirenor.app

import me.brirenor.app.viewmodel.MainViewModel

internal suspend fun refreshObserverReminderAlarms(viewModel: MainViewModel) {
    viewModel.refreshReminderAlarmsSync()
}
