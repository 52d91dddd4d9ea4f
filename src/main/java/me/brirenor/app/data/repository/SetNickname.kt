/*
 * Stores the nickname under its key exactly as given, untrimmed.
 */
package me.brirenor.app.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setNickname(nickname: String) {
    this[UserRepository.KEY_NICKNAME] = nickname
}
