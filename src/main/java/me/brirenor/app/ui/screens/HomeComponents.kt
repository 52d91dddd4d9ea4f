package me.brirenor.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.time.LocalDate
import java.time.YearMonth
import me.brirenor.app.data.model.CheckinRecord
import me.brirenor.app.data.model.PointTask

// STUB: replaced by the home tab work (issue 6).
@Composable
fun TodayCheckinCard(record: CheckinRecord?, count: Int, modifier: Modifier = Modifier) {
}

@Composable
fun CalendarView(
    month: YearMonth,
    lastBristolByDay: Map<Int, Int>,
    today: LocalDate,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onDayClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
}

@Composable
fun TaskList(tasks: List<PointTask>, onTaskClick: (PointTask) -> Unit, modifier: Modifier = Modifier) {
}
