package me.brirenor.app.data.weather

import me.brirenor.app.data.model.WeatherTheme

/**
 * @param linkedTheme 由同一次天气数据映射出的主题，可为空。
 */
data class WeatherRefreshResult(
    val ui: HeaderWeatherUi,
    val linkedTheme: WeatherTheme? = null,
)
