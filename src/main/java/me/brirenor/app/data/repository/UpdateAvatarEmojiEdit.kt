/*
 * When applied to mutable preferences, replaces the stored avatar value with the given emoji.
 */
package me.brirenor.app.data.repository

import androidx.datastore.preferences.core.MutablePreferences

/**
 * 更新头像 emoji（复用 avatarUrl 字段，加 "emoji:" 前缀区分）。
 */
class UpdateAvatarEmojiEdit(private val emoji: String) {
    operator fun invoke(prefs: MutablePreferences) {
        // Any earlier URL is overwritten, not kept.
        prefs[UserRepository.KEY_AVATAR_URL] = "${UserRepository.AVATAR_PREFIX_EMOJI}$emoji"
    }
}
