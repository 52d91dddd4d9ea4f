package me.brirenor.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.time.LocalDate
import java.time.YearMonth
import me.brirenor.app.data.model.CheckinRecord
import me.brirenor.app.data.model.PointTask
import me.brirenor.app.data.model.WeatherTheme

// STUB: replaced by the home tab work (issue 6).
@Composable
fun WeatherHeader(
    theme: WeatherTheme,
    customBg: String,
    temperatureLabel: String,
    cityLabel: String,
    conditionEmoji: String,
    conditionSecondaryEmoji: String?,
    conditionLabel: String,
    followsActual: Boolean,
    onRefreshWeather: () -> Unit,
    isLoading: Boolean,
    streak: Int,
    nickname: String,
    onOpenSelector: () -> Unit,
    modifier: Modifier = Modifier,
) {
}
