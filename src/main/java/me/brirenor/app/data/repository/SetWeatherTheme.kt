/*
 * Saves the theme's key and, only when asked, deletes the stored custom background in the same
 * edit.
 */
package me.brirenor.app.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import me.brirenor.app.data.model.WeatherTheme

fun MutablePreferences.setWeatherTheme(theme: WeatherTheme, clearCustomBackground: Boolean) {
    this[UserRepository.KEY_WEATHER_THEME] = theme.key
    if (clearCustomBackground) {
        remove(UserRepository.KEY_CUSTOM_BG)
    }
}
