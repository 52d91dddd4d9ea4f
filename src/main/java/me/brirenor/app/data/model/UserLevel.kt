/*
 * Maps a day count to one of six ranks, each with a level number, a day threshold and a title
 * resource.
 */
package me.brirenor.app.data.model

import androidx.annotation.StringRes
import me.brirenor.app.R

enum class UserLevel(val level: Int, val minDays: Int) {
    NEWBIE(1, 0),
    APPRENTICE(2, 10),
    MASTER(3, 30),
    EXPERT(4, 100),
    GRANDMASTER(5, 300),
    LEGEND(6, 600);

    @StringRes
    fun titleRes(): Int = when (this) {
        NEWBIE -> R.string.level_newbie
        APPRENTICE -> R.string.level_apprentice
        MASTER -> R.string.level_master
        EXPERT -> R.string.level_expert
        GRANDMASTER -> R.string.level_grandmaster
        LEGEND -> R.string.level_legend
    }

    companion object {
        fun fromDays(days: Int): UserLevel {
            // The highest threshold met wins, so 150 days gives EXPERT; a negative count matches
            // nothing, so first throws.
            return entries.sortedByDescending { it.minDays }.first { days >= it.minDays }
        }
    }
}
