/*
 * Adds helpers for check-in records and weather themes: reading the stored source string back as
 * an enum, and picking each theme's extra decoration emoji and short label resource.
 */
package me.brirenor.app.data.model

import androidx.annotation.StringRes
import me.brirenor.app.R

/**
 * Matching is exact on the enum name, so an unknown or lowercase source such as "nfc" reads as
 * MANUAL.
 */
fun CheckinRecord.resolveSource(): CheckinSource =
    CheckinSource.entries.find { it.name == source } ?: CheckinSource.MANUAL

/** 主题的次要装饰 emoji；晴、阴、雨与自定义主题没有 */
fun WeatherTheme.headerSecondaryDecorEmoji(): String? = when (this) {
    WeatherTheme.SPRING -> "🌿"
    WeatherTheme.SUMMER -> "🌊"
    WeatherTheme.AUTUMN -> "🍁"
    WeatherTheme.WINTER -> "⛄"
    WeatherTheme.NIGHT -> "✨"
    WeatherTheme.SUNNY, WeatherTheme.CLOUDY, WeatherTheme.RAINY, WeatherTheme.CUSTOM -> null
}

/**
 * The when has one branch per theme and no else, so adding a WeatherTheme value stops compilation
 * here until that value gets a label.
 */
@StringRes
fun WeatherTheme.shortLabelRes(): Int = when (this) {
    WeatherTheme.SPRING -> R.string.weather_spring
    WeatherTheme.SUMMER -> R.string.weather_summer
    WeatherTheme.AUTUMN -> R.string.weather_autumn
    WeatherTheme.WINTER -> R.string.weather_winter
    WeatherTheme.SUNNY -> R.string.weather_sunny
    WeatherTheme.CLOUDY -> R.string.weather_cloudy
    WeatherTheme.RAINY -> R.string.weather_rainy
    WeatherTheme.NIGHT -> R.string.weather_night
    WeatherTheme.CUSTOM -> R.string.weather_custom_title
}
