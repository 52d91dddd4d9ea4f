package me.brirenor.app.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 天气头部是否跟随真实天气展示；未设置时默认关，与 UserRepository.weatherHeaderFollowsActual 一致。
 */
class WeatherHeaderFollowsActualFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Emits on every upstream preferences snapshot. A missing key reads as false, so the header
        // keeps the chosen theme.
        upstream.collect { prefs ->
            collector.emit(
                prefs[UserRepository.KEY_WEATHER_HEADER_FOLLOWS_ACTUAL] ?: false
            )
        }
    }
}
