/*
 * Lazily wraps a record-list flow so that each collection passes every upstream list through a
 * CountsCollector, emitting one seven-element count list for each list received.
 */
package me.brirenor.app.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import me.brirenor.app.data.model.CheckinRecord

/** Flow of counts for Bristol types 1..7 at each index (zero-filled). */
internal fun countsFlow(source: Flow<List<CheckinRecord>>): Flow<List<Int>> = CountsFlow(source)

private class CountsFlow(
    private val source: Flow<List<CheckinRecord>>,
) : Flow<List<Int>> {
    override suspend fun collect(collector: FlowCollector<List<Int>>) {
        source.collect(CountsCollector(collector))
    }
}
