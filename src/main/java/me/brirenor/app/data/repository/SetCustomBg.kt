/*
 * Saves a base64 background and sets the theme key to custom in one edit.
 */
package me.brirenor.app.data.repository

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setCustomBg(base64: String) {
    this[UserRepository.KEY_CUSTOM_BG] = base64
    this[UserRepository.KEY_WEATHER_THEME] = "custom"
}
