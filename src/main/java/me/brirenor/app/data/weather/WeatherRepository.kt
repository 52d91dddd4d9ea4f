package me.brirenor.app.data.weather

import android.content.res.Resources
import androidx.annotation.StringRes
import me.brirenor.app.R
import me.brirenor.app.data.model.WeatherTheme

/**
 * Only codes 0–3 and unknown codes depend on isDay; fog and all precipitation give the same theme
 * day and night. Unknown codes fall back to SUNNY or NIGHT.
 */
fun mapWmoCodeToWeatherTheme(code: Int, isDay: Boolean): WeatherTheme = when {
    code == 0 -> if (isDay) WeatherTheme.SUNNY else WeatherTheme.NIGHT
    code in 1..3 -> if (isDay) WeatherTheme.CLOUDY else WeatherTheme.NIGHT
    code == 45 || code == 48 -> WeatherTheme.CLOUDY
    // This range also takes freezing drizzle and freezing rain (56, 57, 66, 67).
    code in 51..67 -> WeatherTheme.RAINY
    code in 71..77 -> WeatherTheme.WINTER
    code in 80..82 -> WeatherTheme.RAINY
    code in 95..99 -> WeatherTheme.RAINY
    else -> if (isDay) WeatherTheme.SUNNY else WeatherTheme.NIGHT
}

private fun Resources.resourceString(
    @StringRes id: Int,
): String = this.getString(id)

/**
 * Builds the header's main emoji, optional secondary emoji and label for a WMO code. The secondary
 * emoji is null when none applies; the label is localized through the given Resources.
 */
fun wmoCodeToConditionDisplay(
    resources: Resources,
    code: Int,
    isDay: Boolean,
): WmoConditionDisplay = when (code) {
    0 -> if (isDay) {
        WmoConditionDisplay("\u2600\uFE0F", null, resources.resourceString(R.string.weather_wmo_clear_day))
    } else {
        WmoConditionDisplay("\uD83C\uDF19", "\u2728", resources.resourceString(R.string.weather_wmo_clear_night))
    }
    1 -> if (isDay) {
        WmoConditionDisplay("\uD83C\uDF24\uFE0F", null, resources.resourceString(R.string.weather_wmo_mostly_clear_day))
    } else {
        WmoConditionDisplay("\uD83C\uDF19", "\u2601\uFE0F", resources.resourceString(R.string.weather_wmo_mostly_clear_night))
    }
    2 -> if (isDay) {
        WmoConditionDisplay("\u26C5", null, resources.resourceString(R.string.weather_wmo_partly_cloudy_day))
    } else {
        WmoConditionDisplay("\u2601\uFE0F", "\uD83C\uDF19", resources.resourceString(R.string.weather_wmo_partly_cloudy_night))
    }
    // Overcast uses one emoji and label for both day and night.
    3 -> WmoConditionDisplay("\u2601\uFE0F", null, resources.resourceString(R.string.weather_wmo_overcast))
    45, 48 -> WmoConditionDisplay("\uD83C\uDF2B\uFE0F", null, resources.resourceString(R.string.weather_wmo_fog))
    51, 53, 55 -> WmoConditionDisplay("\uD83C\uDF26\uFE0F", "\uD83D\uDCA7", resources.resourceString(R.string.weather_wmo_drizzle))
    61, 63, 65 -> WmoConditionDisplay("\uD83C\uDF27\uFE0F", null, resources.resourceString(R.string.weather_wmo_rain))
    56, 57 -> WmoConditionDisplay("\uD83C\uDF28\uFE0F", null, resources.resourceString(R.string.weather_wmo_freezing_rain_light))
    66, 67 -> WmoConditionDisplay("\uD83C\uDF27\uFE0F", "\u2744\uFE0F", resources.resourceString(R.string.weather_wmo_freezing_rain_heavy))
    71, 73, 75, 77 -> WmoConditionDisplay("\u2744\uFE0F", null, resources.resourceString(R.string.weather_wmo_snow))
    80, 81, 82 -> WmoConditionDisplay("\uD83C\uDF27\uFE0F", "\u2614", resources.resourceString(R.string.weather_wmo_rain_showers))
    85, 86 -> WmoConditionDisplay("\uD83C\uDF28\uFE0F", null, resources.resourceString(R.string.weather_wmo_snow_showers))
    95 -> WmoConditionDisplay("\u26C8\uFE0F", null, resources.resourceString(R.string.weather_wmo_thunderstorm))
    96, 99 -> WmoConditionDisplay("\u26C8\uFE0F", "\uD83E\uDDCA", resources.resourceString(R.string.weather_wmo_thunderstorm_hail))
    else -> if (isDay) {
        // Unlisted codes still get a day or night label instead of failing.
        WmoConditionDisplay("\uD83C\uDF24\uFE0F", null, resources.resourceString(R.string.weather_wmo_fallback_day))
    } else {
        WmoConditionDisplay("\uD83C\uDF19", null, resources.resourceString(R.string.weather_wmo_fallback_night))
    }
}
