package me.brirenor.app.ui.screens

import me.brirenor.app.data.model.CheckinRecord

/**
 * Adapts a per-record content-type function to the index-based lazy-list API.
 */
class DayCheckinContentTypeLambda(
    private val contentType: (CheckinRecord) -> kotlin.Any?,
    private val items: List<CheckinRecord>
) : kotlin.Function1<kotlin.Int, kotlin.Any?> {
    override fun invoke(index: kotlin.Int): kotlin.Any? = contentType(items[index])
}
