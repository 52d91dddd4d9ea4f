/*
 * Records the skip choice by storing true or deleting the key, so false is never written.
 */
package me.brirenor.app.data.repository

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setCheckinPhotoPrivacyHintSkipForever(skip: Boolean) {
    if (skip) this[UserRepository.KEY_CHECKIN_PHOTO_PRIVACY_HINT_SKIP] = true
    else remove(UserRepository.KEY_CHECKIN_PHOTO_PRIVACY_HINT_SKIP)
}
