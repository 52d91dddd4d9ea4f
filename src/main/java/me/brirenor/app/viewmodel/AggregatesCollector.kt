/*
 * Reduces each list of check-in records to an (average duration, most frequent Bristol type) pair
 * and emits that pair downstream.
 */
package me.brirenor.app.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import me.brirenor.app.data.model.CheckinRecord

internal class AggregatesCollector(
    private val downstream: FlowCollector<Pair<Int, Int?>>,
) : FlowCollector<List<CheckinRecord>> {
    override suspend fun emit(value: List<CheckinRecord>) {
        val avgDuration =
            if (value.isEmpty()) {
                0
            } else {
                // Integer division truncates, so durations 3, 4 and 4 give 11 / 3 = 3.
                value.sumOf { it.duration } / value.size
            }
        val topBristol =
            value.groupingBy { it.bristolType }.eachCount()
                .maxByOrNull { it.value }?.key
        downstream.emit(avgDuration to topBristol)
    }
}
