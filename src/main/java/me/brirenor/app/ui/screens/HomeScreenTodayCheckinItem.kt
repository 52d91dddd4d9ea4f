/*
 * Supplies today's check-in card in a lazy list, pairing one record with the live count of today's
 * records.
 */
package me.brirenor.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.brirenor.app.data.model.CheckinRecord

internal class HomeScreenTodayCheckinItem(
    private val latestCheckin: CheckinRecord,
    private val todayRecords: State<List<CheckinRecord>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The record stays the one given at construction while the count follows todayRecords,
        // which gives 0 for an empty list.
        TodayCheckinCard(latestCheckin, todayRecords.value.size, Modifier.padding(horizontal = 20.dp))
    }
}
