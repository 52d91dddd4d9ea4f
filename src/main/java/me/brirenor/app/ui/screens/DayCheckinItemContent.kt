package me.brirenor.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import me.brirenor.app.data.model.CheckinRecord

// Item content for the records listed in DayCheckinDetailSheetContent; a tap selects the record for editing.
class DayCheckinItemContent(
    private val items: List<CheckinRecord>,
    private val editingRecord: MutableState<CheckinRecord?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The record the card passes back becomes editingRecord. index must be within items, or
        // items[index] throws.
        DayCheckinRecordCard(items[index]) { editingRecord.value = it }
    }
}
