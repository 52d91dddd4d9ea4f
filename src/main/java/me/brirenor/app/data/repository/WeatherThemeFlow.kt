/*
 * Maps each preferences snapshot to a WeatherTheme enum value by matching the stored key against
 * each entry's key.
 */
package me.brirenor.app.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import me.brirenor.app.data.model.WeatherTheme

/** [Flow] adapter resolving the stored theme key, falling back to [WeatherTheme.SUNNY]. */
class WeatherThemeFlow(
    private val flow: Flow<Preferences>
) : Flow<WeatherTheme> {
    override suspend fun collect(collector: FlowCollector<WeatherTheme>) {
        flow.collect { prefs ->
            val key = prefs[UserRepository.KEY_WEATHER_THEME] ?: "sunny"
            // A stored key matching no entry's key also falls back to SUNNY, so an unknown value
            // never throws.
            val theme = WeatherTheme.entries.find { it.key == key } ?: WeatherTheme.SUNNY
            collector.emit(theme)
        }
    }
}
