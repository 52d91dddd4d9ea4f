/*
 * Holds check-in totals and, when invoked on mutable preferences, writes them together with a
 * level derived from the day count.
 */
package me.brirenor.app.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import me.brirenor.app.data.model.UserLevel

class SyncCheckinAggregatesEdit(
    private val total: Int,
    private val days: Int,
    private val streak: Int,
    private val longest: Int
) {
    operator fun invoke(prefs: MutablePreferences) {
        prefs[UserRepository.KEY_TOTAL_CHECKINS] = total
        prefs[UserRepository.KEY_DISTINCT_DAYS] = days
        prefs[UserRepository.KEY_CURRENT_STREAK] = streak
        // 最长连续天数只增不减
        val prev = prefs[UserRepository.KEY_LONGEST_STREAK] ?: 0
        // For example, a stored value of 10 and an incoming longest of 7 keeps 10.
        prefs[UserRepository.KEY_LONGEST_STREAK] = maxOf(prev, longest)
        // The level comes from distinct days, not from total check-ins.
        prefs[UserRepository.KEY_LEVEL] = UserLevel.fromDays(days).level
    }
}
