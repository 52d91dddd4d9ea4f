/*
 * Turns each upstream preferences snapshot into whether the privacy policy has been accepted.
 */
package me.brirenor.app.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 是否已同意隐私政策。
 */
class PrivacyPolicyAcceptedFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Until the key is written, every emission is false.
        upstream.collect { prefs ->
            collector.emit(prefs[UserRepository.KEY_PRIVACY_POLICY_ACCEPTED] ?: false)
        }
    }
}
