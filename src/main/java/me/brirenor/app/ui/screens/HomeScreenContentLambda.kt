package me.brirenor.app.ui.screens

import java.time.LocalDate
import java.time.YearMonth
import me.brirenor.app.data.model.CheckinRecord
import me.brirenor.app.data.model.UserProfile
import me.brirenor.app.data.model.WeatherTheme
import me.brirenor.app.viewmodel.MainViewModel

// Content of the home screen's lazy list; forwards the captured state to homeScreenContent.
class HomeScreenContentLambda(
    private val record: CheckinRecord?,
    private val model: MainViewModel,
    private val weatherTheme: androidx.compose.runtime.State<WeatherTheme>,
    private val customBg: androidx.compose.runtime.State<String>,
    private val headerWeather: androidx.compose.runtime.State<me.brirenor.app.data.weather.HeaderWeatherUi>,
    private val weatherHeaderFollowsActual: androidx.compose.runtime.State<Boolean>,
    private val userProfile: androidx.compose.runtime.State<UserProfile>,
    private val displayMonth: androidx.compose.runtime.State<YearMonth>,
    private val today: LocalDate,
    private val calendarLastBristolByDay: androidx.compose.runtime.State<Map<Int, Int>>,
    private val todayRecords: androidx.compose.runtime.State<List<CheckinRecord>>,
    private val onNavigateToCheckin: () -> Unit,
    private val todayTasks: androidx.compose.runtime.State<List<me.brirenor.app.data.model.PointTask>>
) : kotlin.Function1<androidx.compose.foundation.lazy.LazyListScope, kotlin.Unit> {
    /**
     * State holders are forwarded unread, so each item composable reads .value itself and only the
     * item using a changed value recomposes. record and today are captured as plain values and
     * stay fixed for the life of this instance.
     */
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyListScope) {
        (homeScreenContent(record, model, weatherTheme, customBg, headerWeather, weatherHeaderFollowsActual, userProfile, displayMonth, today, calendarLastBristolByDay, todayRecords, onNavigateToCheckin, todayTasks, scope))
    }
}
