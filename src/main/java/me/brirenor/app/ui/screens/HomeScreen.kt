/*
 * Connects MainViewModel's flows to the home tab. Most flows are collected into State holders and
 * passed unread into HomeScreenListContent, so a change recomposes only the list item that reads
 * it. The header weather is refreshed once through a location-permission helper, and the same
 * denied callback goes to descendants through LocalOnHeaderWeatherDenied. The weather selector and
 * day-detail sheets are drawn on top whenever their view-model flags are set, and a picked custom
 * image is decoded and encoded off the main thread before it is stored.
 */
package me.brirenor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.brirenor.app.data.model.CheckinRecord
import me.brirenor.app.data.model.PointTask
import me.brirenor.app.data.model.UserProfile
import me.brirenor.app.data.model.WeatherTheme
import me.brirenor.app.data.weather.HeaderWeatherUi
import me.brirenor.app.ui.components.LocalOnHeaderWeatherDenied
import me.brirenor.app.ui.components.rememberLocationWeatherRefresh
import me.brirenor.app.viewmodel.MainViewModel

/** True while the header still shows the view model's first placeholder: no refresh has ended yet. */
private fun HeaderWeatherUi.neverResolved() = isLoading && conditionEmoji.isEmpty() && !isError && !isDenied

/**
 * The home tab: a list of the weather header, today's check-in, the month calendar and today's
 * tasks (built by [homeScreenContent]), with the weather selector and the day-detail sheet above it
 * when the view model asks for them. When the tab first shows, the header weather is refreshed,
 * asking for location first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(viewModel: MainViewModel, onStartCheckin: () -> Unit) {
    // The latest record is read here with a delegate, because homeScreenContent chooses between
    // card and prompt from it as a plain value.
    val latest by viewModel.todayLatestCheckin.collectAsState()
    // These stay State objects and are not read in this function, so their changes do not
    // recompose HomeScreen as a whole.
    val weatherTheme = viewModel.weatherTheme.collectAsState()
    val customBg = viewModel.customBg.collectAsState()
    val headerWeather = viewModel.headerWeather.collectAsState()
    val followsActual = viewModel.weatherHeaderFollowsActual.collectAsState()
    val userProfile = viewModel.userProfile.collectAsState()
    val displayMonth = viewModel.displayMonth.collectAsState()
    val lastBristolByDay = viewModel.calendarLastBristolByDay.collectAsState()
    val todayRecords = viewModel.todayRecords.collectAsState()
    val todayTasks = viewModel.todayTasks.collectAsState()
    // Read directly, since they decide whether the sheets below are composed at all.
    val showSelector by viewModel.showWeatherSelector.collectAsState()
    val dayDetailIso by viewModel.dayDetailDateIso.collectAsState()
    // Taken fresh on every recomposition and passed down as a plain value for the calendar ring
    // and the streak check.
    val today = LocalDate.now()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Remembered per view model, so the refresh helper and the composition local receive the same
    // lambda across recompositions.
    val onDenied = remember(viewModel) { { viewModel.applyHeaderWeatherDenied() } }
    val refreshWeather = rememberLocationWeatherRefresh({ viewModel.refreshHeaderWeather() }, onDenied)
    // Runs once when the tab enters composition, and only while the header still holds its first
    // placeholder, so returning to the tab after a result does not ask for location again.
    LaunchedEffect(Unit) {
        if (headerWeather.value.neverResolved()) refreshWeather()
    }
    // Without location the header shows the stored theme, so a new theme is shown at once.
    LaunchedEffect(weatherTheme.value) {
        // Runs on first composition too, and again for each new theme value.
        if (headerWeather.value.isDenied) viewModel.applyHeaderWeatherDenied()
    }

    // Any descendant reading LocalOnHeaderWeatherDenied gets onDenied, the same handler the
    // refresh helper uses.
    CompositionLocalProvider(LocalOnHeaderWeatherDenied provides onDenied) {
        // A new content object is built on each recomposition with the current latest record and
        // today.
        LazyColumn(
            Modifier.fillMaxSize().testTag("home_list"),
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = HomeScreenListContent(
                latest, viewModel, weatherTheme, customBg, headerWeather, followsActual, userProfile,
                displayMonth, today, lastBristolByDay, todayRecords, onStartCheckin, todayTasks,
            ),
        )
    }

    if (showSelector) {
        WeatherSelectorSheet(
            current = weatherTheme.value,
            followsActual = followsActual.value,
            onPickTheme = viewModel::setWeatherTheme,
            onCustomImage = { uri ->
                scope.launch {
                    val base64 = withContext(Dispatchers.IO) {
                        decodeScaledBitmap(context, uri)?.let(viewModel::bitmapToBase64)
                    }
                    if (base64 != null) viewModel.setCustomBg(base64)
                }
            },
            onFollowChange = viewModel::setWeatherHeaderFollowsActual,
            onDismiss = viewModel::hideWeatherSelector,
        )
    }

    // The sheet exists while the date is non-null; dismissDayDetail clears it and so removes the
    // sheet.
    dayDetailIso?.let { iso ->
        val records by viewModel.dayDetailRecords.collectAsState()
        // Skipping the partial state makes the sheet open straight to full height.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // Outside taps and swipe-downs call dismissDayDetail directly, with no separate hide step.
        ModalBottomSheet(onDismissRequest = viewModel::dismissDayDetail, sheetState = sheetState, containerColor = Color.White) {
            DayCheckinDetailSheetContent(
                dateIso = iso,
                records = records,
                // The streak belongs to today; another day's share leaves it out.
                streak = userProfile.value.currentStreak.takeIf { iso == today.toString() },
                nickname = userProfile.value.nickname,
                onSave = viewModel::updateCheckinRecordBristolAndNote,
                onClose = { scope.launch { sheetState.hide() }.invokeOnCompletion { viewModel.dismissDayDetail() } },
            )
        }
    }
}

/**
 * The home list's items: header, today's check-in (the latest record and today's count, or a
 * prompt to check in while there is none), calendar and tasks. State holders go to the item
 * classes unread, so only the item whose value changed recomposes.
 */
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
    // Fixed keys let LazyColumn keep each item's state by identity instead of position.
    scope.item(key = "header") {
        // The item class is built and then invoked with this LazyItemScope.
        HomeScreenHeaderItem(model, weatherTheme, customBg, headerWeather, weatherHeaderFollowsActual, userProfile)(this)
    }
    scope.item(key = "today") {
        // record is a plain value, so the switch between card and prompt happens only when
        // HomeScreen recomposes with a new latest record.
        if (record != null) {
            HomeScreenTodayCheckinItem(record, todayRecords)(this)
        } else {
            // The prompt carries its own 20 dp side padding and calls onNavigateToCheckin when its
            // button is tapped.
            TodayCheckinPrompt(onNavigateToCheckin, Modifier.padding(horizontal = 20.dp))
        }
    }
    scope.item(key = "calendar") {
        HomeScreenCalendarItem(today, model, displayMonth, calendarLastBristolByDay)(this)
    }
    scope.item(key = "tasks") {
        // The tasks item receives the same check-in navigation callback as the prompt.
        HomeScreenTaskItem(onNavigateToCheckin, todayTasks)(this)
    }
}
