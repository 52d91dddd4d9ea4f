/*
 * Immutable snapshot of one user's name, check-in counts, points and streaks; the defaults
 * describe a fresh profile at level 1.
 */
package me.brirenor.app.data.model

data class UserProfile(
    val id: Long = 1,
    val nickname: String = "Health buddy",
    val avatarUrl: String? = null,
    val totalCheckins: Int = 0,
    val distinctCheckinDays: Int = 0,
    val totalPoints: Int = 0,
    val currentStreak: Int = 0,
    val longestStreak: Int = 0,
    val level: Int = 1,
    val joinDate: String = ""
)
