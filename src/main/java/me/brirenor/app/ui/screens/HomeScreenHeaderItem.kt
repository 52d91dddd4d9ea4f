/*
 * Supplies the header row of a lazy list by flattening the weather UI state, theme, custom
 * background and user profile into WeatherHeader's arguments, and sends the refresh and
 * weather-selector actions to MainViewModel.
 */
package me.brirenor.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import me.brirenor.app.data.model.UserProfile
import me.brirenor.app.data.model.WeatherTheme
import me.brirenor.app.data.weather.HeaderWeatherUi
import me.brirenor.app.ui.components.WeatherHeader
import me.brirenor.app.viewmodel.MainViewModel

/**
 * Holds State objects rather than plain values, so each composition reads the current ones.
 */
internal class HomeScreenHeaderItem(
    private val viewModel: MainViewModel,
    private val weatherTheme: State<WeatherTheme>,
    private val customBg: State<String>,
    private val headerWeather: State<HeaderWeatherUi>,
    private val weatherHeaderFollowsActual: State<Boolean>,
    private val userProfile: State<UserProfile>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Every State is read inside this composable, so a change to any of them, such as
        // headerWeather leaving its loading state, recomposes the header.
        WeatherHeader(weatherTheme.value, customBg.value, headerWeather.value.temperatureLabel, headerWeather.value.cityLabel, headerWeather.value.conditionEmoji, headerWeather.value.conditionSecondaryEmoji, headerWeather.value.conditionLabel, weatherHeaderFollowsActual.value, { viewModel.refreshHeaderWeather() }, headerWeather.value.isLoading, userProfile.value.currentStreak, userProfile.value.nickname, { viewModel.showWeatherSelector() }, Modifier.fillMaxWidth())
    }
}
