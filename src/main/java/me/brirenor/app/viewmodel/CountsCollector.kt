/*
 * Turns each record list into one count per Bristol type and emits the counts downstream.
 */
package me.brirenor.app.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import me.brirenor.app.data.model.CheckinRecord

internal class CountsCollector(
    private val downstream: FlowCollector<List<Int>>,
) : FlowCollector<List<CheckinRecord>> {
    override suspend fun emit(value: List<CheckinRecord>) {
        // Index 0 holds type 1, and types outside 1..7 are ignored.
        val counts = (1..7).map { type -> value.count { it.bristolType == type } }
        downstream.emit(counts)
    }
}
