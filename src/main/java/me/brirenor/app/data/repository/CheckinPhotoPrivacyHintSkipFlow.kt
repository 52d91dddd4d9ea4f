/*
 * Maps each upstream preferences snapshot to whether the check-in photo privacy hint is skipped.
 */
package me.brirenor.app.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 是否跳过打卡照片的隐私提示。
 */
class CheckinPhotoPrivacyHintSkipFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A missing key is not equal to true, so it emits false.
        upstream.collect { prefs ->
            collector.emit(prefs[UserRepository.KEY_CHECKIN_PHOTO_PRIVACY_HINT_SKIP] == true)
        }
    }
}
