package me.brirenor.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import java.time.LocalDate
import java.time.YearMonth
import me.brirenor.app.data.model.CheckinRecord
import me.brirenor.app.data.model.PointTask
import me.brirenor.app.data.model.UserProfile
import me.brirenor.app.data.model.WeatherTheme
import me.brirenor.app.data.weather.HeaderWeatherUi
import me.brirenor.app.viewmodel.MainViewModel

// STUB: replaced by the home tab work (issue 6).
@Composable
fun HomeScreen(viewModel: MainViewModel, onStartCheckin: () -> Unit) {
}

internal fun homeScreenContent(
    record: CheckinRecord?,
    model: MainViewModel,
    weatherTheme: State<WeatherTheme>,
    customBg: State<String>,
    headerWeather: State<HeaderWeatherUi>,
    weatherHeaderFollowsActual: State<Boolean>,
    userProfile: State<UserProfile>,
    displayMonth: State<YearMonth>,
    today: LocalDate,
    calendarLastBristolByDay: State<Map<Int, Int>>,
    todayRecords: State<List<CheckinRecord>>,
    onNavigateToCheckin: () -> Unit,
    todayTasks: State<List<PointTask>>,
    scope: LazyListScope,
) {
}

@Composable
internal fun DayCheckinRecordCard(record: CheckinRecord, onEdit: (CheckinRecord) -> Unit) {
}
