package me.brirenor.app.ui.screens

import me.brirenor.app.data.model.CheckinRecord

/**
 * Adapts a per-record key function to the index-based lazy-list API.
 */
class DayCheckinKeyLambda(
    private val key: (CheckinRecord) -> kotlin.Any,
    private val items: List<CheckinRecord>
) : kotlin.Function1<kotlin.Int, kotlin.Any> {
    override fun invoke(index: kotlin.Int): kotlin.Any = key(items[index])
}
