/*
 * Wraps a record-list flow so that each collection runs the source through an AggregatesCollector,
 * giving one aggregate pair per upstream list; no work happens until something collects it.
 */
package me.brirenor.app.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import me.brirenor.app.data.model.CheckinRecord

/** Flow of (average duration, top bristol type) derived from [CheckinRecord] flow. */
internal fun aggregatesFlow(source: Flow<List<CheckinRecord>>): Flow<Pair<Int, Int?>> =
    AggregatesFlow(source)

private class AggregatesFlow(
    private val source: Flow<List<CheckinRecord>>,
) : Flow<Pair<Int, Int?>> {
    override suspend fun collect(collector: FlowCollector<Pair<Int, Int?>>) {
        source.collect(AggregatesCollector(collector))
    }
}
