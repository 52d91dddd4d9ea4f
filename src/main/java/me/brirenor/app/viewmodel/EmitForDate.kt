/*
 * Forwards the repository's check-ins for a date into a collector, or emits a single empty list
 * when no date is given.
 */
package me.brirenor.app.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import me.brirenor.app.data.model.CheckinRecord

internal suspend fun MainViewModel.emitForDate(
    collector: FlowCollector<List<CheckinRecord>>,
    date: String?,
) {
    val flow = if (date != null) {
        checkinRepo.observeForDate(date)
    } else {
        flowOf(emptyList())
    }
    collector.emitAll(flow)
}
