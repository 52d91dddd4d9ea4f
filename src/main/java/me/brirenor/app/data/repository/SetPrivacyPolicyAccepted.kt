/*
 * Writes the acceptance flag as given; false is stored, not removed.
 */
package me.brirenor.app.data.repository

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setPrivacyPolicyAccepted(accepted: Boolean) {
    this[UserRepository.KEY_PRIVACY_POLICY_ACCEPTED] = accepted
}
