/*
 * Turns each preferences snapshot into one language code emission; repeated snapshots repeat the
 * code, since nothing filters duplicates.
 */
package me.brirenor.app.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** [Flow] adapter mapping the stored app language to "zh", "en" or "system". */
class AppLanguageFlow(
    private val flow: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect { prefs ->
            val v = prefs[UserRepository.KEY_APP_LANGUAGE]
            // A missing key or any other stored string, such as "ZH", yields system.
            val code = when (v) {
                "zh" -> "zh"
                "en" -> "en"
                else -> "system"
            }
            collector.emit(code)
        }
    }
}
