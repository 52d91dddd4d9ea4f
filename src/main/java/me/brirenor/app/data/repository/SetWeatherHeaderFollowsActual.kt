/*
 * Stores the follow flag directly; false is kept as an explicit value.
 */
package me.brirenor.app.data.repository

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setWeatherHeaderFollowsActual(follow: Boolean) {
    this[UserRepository.KEY_WEATHER_HEADER_FOLLOWS_ACTUAL] = follow
}
