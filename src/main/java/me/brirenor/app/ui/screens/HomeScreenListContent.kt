/*
 * A function object that holds the home list's inputs and serves as the LazyColumn content: when
 * invoked on a LazyListScope, it hands every captured value to homeScreenContent, which adds the
 * items. HomeScreen builds a new instance on each recomposition, so the plain values always come
 * from that recomposition, while the State holders let each item read changes on its own.
 */
package me.brirenor.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import java.time.LocalDate
import java.time.YearMonth
import me.brirenor.app.data.model.CheckinRecord
import me.brirenor.app.data.model.PointTask
import me.brirenor.app.data.model.UserProfile
import me.brirenor.app.data.model.WeatherTheme
import me.brirenor.app.data.weather.HeaderWeatherUi
import me.brirenor.app.viewmodel.MainViewModel

// Content of the home screen's lazy list; forwards the captured state to homeScreenContent.
class HomeScreenListContent(
    private val record: CheckinRecord?,
    private val model: MainViewModel,
    private val weatherTheme: State<WeatherTheme>,
    private val customBg: State<String>,
    private val headerWeather: State<HeaderWeatherUi>,
    private val weatherHeaderFollowsActual: State<Boolean>,
    private val userProfile: State<UserProfile>,
    private val displayMonth: State<YearMonth>,
    private val today: LocalDate,
    private val calendarLastBristolByDay: State<Map<Int, Int>>,
    private val todayRecords: State<List<CheckinRecord>>,
    private val onNavigateToCheckin: () -> Unit,
    private val todayTasks: State<List<PointTask>>
) : (LazyListScope) -> Unit {
    /**
     * State holders are forwarded unread, so each item composable reads .value itself and only the
     * item using a changed value recomposes. record and today are captured as plain values and
     * stay fixed for the life of this instance.
     */
    override fun invoke(scope: LazyListScope) {
        // The arguments are positional and in homeScreenContent's parameter order, with the scope
        // last; adding a parameter means updating the constructor, this call and the callee
        // together.
        homeScreenContent(record, model, weatherTheme, customBg, headerWeather, weatherHeaderFollowsActual, userProfile, displayMonth, today, calendarLastBristolByDay, todayRecords, onNavigateToCheckin, todayTasks, scope)
    }
}
