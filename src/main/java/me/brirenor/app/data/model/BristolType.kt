/*
 * Maps the stored type numbers 1 to 7 to an emoji, a one-line string resource and a detail string
 * resource.
 */
package me.brirenor.app.data.model

import me.brirenor.app.R

enum class BristolType(
    val type: Int,
    val emoji: String,
    val lineRes: Int,
    val detailRes: Int
) {
    TYPE_1(1, "🥜", R.string.bristol_line_1, R.string.bristol_detail_1),
    TYPE_2(2, "🍇", R.string.bristol_line_2, R.string.bristol_detail_2),
    TYPE_3(3, "🌭", R.string.bristol_line_3, R.string.bristol_detail_3),
    TYPE_4(4, "🐍", R.string.bristol_line_4, R.string.bristol_detail_4),
    TYPE_5(5, "🥚", R.string.bristol_line_5, R.string.bristol_detail_5),
    TYPE_6(6, "🥣", R.string.bristol_line_6, R.string.bristol_detail_6),
    TYPE_7(7, "💧", R.string.bristol_line_7, R.string.bristol_detail_7);

    companion object {
        /**
         * Any number outside 1 to 7, such as 0 or 9, falls back to TYPE_4 instead of failing, so a
         * bad stored value still shows.
         */
        fun fromInt(type: Int): BristolType =
            entries.find { it.type == type } ?: TYPE_4
    }
}
