/*
 * Supplies the calendar row of a lazy list: it reads the displayed month and the per-day map from
 * State on each composition and sends month paging and day taps to MainViewModel.
 */
package me.brirenor.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.YearMonth
import me.brirenor.app.viewmodel.MainViewModel

internal class HomeScreenCalendarItem(
    private val today: LocalDate,
    private val viewModel: MainViewModel,
    private val displayMonth: State<YearMonth>,
    private val calendarLastBristolByDay: State<Map<Int, Int>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A tap gives a day number, resolved against the month shown at tap time, so day 5 in
        // March 2024 opens 2024-03-05.
        CalendarView(displayMonth.value, calendarLastBristolByDay.value, today, { viewModel.previousCalendarMonth() }, { viewModel.nextCalendarMonth() }, { day -> viewModel.openDayDetail(displayMonth.value.atDay(day)) }, Modifier.padding(horizontal = 20.dp, vertical = 6.dp))
    }
}
