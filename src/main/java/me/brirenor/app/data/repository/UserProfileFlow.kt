/*
 * Builds a UserProfile from each preferences snapshot, filling absent keys with defaults so
 * consumers always get a complete profile.
 */
package me.brirenor.app.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import me.brirenor.app.data.model.UserProfile

/** [Flow] adapter for profile fields. */
class UserProfileFlow(
    private val flow: Flow<Preferences>
) : Flow<UserProfile> {
    override suspend fun collect(collector: FlowCollector<UserProfile>) {
        flow.collect { prefs ->
            collector.emit(
                UserProfile(
                    nickname = prefs[UserRepository.KEY_NICKNAME] ?: "Health buddy",
                    avatarUrl = prefs[UserRepository.KEY_AVATAR_URL],
                    totalCheckins = prefs[UserRepository.KEY_TOTAL_CHECKINS] ?: 0,
                    distinctCheckinDays = prefs[UserRepository.KEY_DISTINCT_DAYS] ?: 0,
                    totalPoints = prefs[UserRepository.KEY_TOTAL_POINTS] ?: 0,
                    currentStreak = prefs[UserRepository.KEY_CURRENT_STREAK] ?: 0,
                    longestStreak = prefs[UserRepository.KEY_LONGEST_STREAK] ?: 0,
                    level = prefs[UserRepository.KEY_LEVEL] ?: 1
                )
            )
        }
    }
}
