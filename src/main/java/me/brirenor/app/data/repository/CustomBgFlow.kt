/*
 * Exposes the stored custom background string from each upstream preferences snapshot as a
 * nullable flow.
 */
package me.brirenor.app.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CustomBgFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Emits null while the key is unset.
        upstream.collect { prefs ->
            collector.emit(prefs[UserRepository.KEY_CUSTOM_BG])
        }
    }
}
