/*
 * Stores the trimmed Base64 JPEG text under the avatar key.
 */
package me.brirenor.app.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setAvatarImageBase64(jpegBase64: String) {
    this[UserRepository.KEY_AVATAR_URL] = jpegBase64.trim()
}
