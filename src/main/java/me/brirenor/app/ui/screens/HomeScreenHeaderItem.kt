package me.brirenor.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Modifier
import me.brirenor.app.data.model.UserProfile
import me.brirenor.app.data.model.WeatherTheme
import me.brirenor.app.data.weather.HeaderWeatherUi
import me.brirenor.app.ui.components.WeatherHeader
import me.brirenor.app.viewmodel.MainViewModel

/**
 * Header item of the home list. It reads weather, theme and profile state at composition, so it
 * recomposes when any of them changes.
 */
internal class HomeScreenHeaderItem(
    private val viewModel: MainViewModel,
    private val weatherTheme: androidx.compose.runtime.State<WeatherTheme>,
    private val customBg: androidx.compose.runtime.State<String>,
    private val headerWeather: androidx.compose.runtime.State<HeaderWeatherUi>,
    private val weatherHeaderFollowsActual: androidx.compose.runtime.State<Boolean>,
    private val userProfile: androidx.compose.runtime.State<UserProfile>
) {
    /**
     * The first callback refreshes the header weather and the second opens the weather selector.
     * The loading flag, streak and nickname come from the current state values.
     */
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope) {
        (WeatherHeader(weatherTheme.value, customBg.value, headerWeather.value.temperatureLabel, headerWeather.value.cityLabel, headerWeather.value.conditionEmoji, headerWeather.value.conditionSecondaryEmoji, headerWeather.value.conditionLabel, weatherHeaderFollowsActual.value, { viewModel.refreshHeaderWeather() }, headerWeather.value.isLoading, userProfile.value.currentStreak, userProfile.value.nickname , { viewModel.showWeatherSelector() }, Modifier.fillMaxWidth()))
    }
}
