/*
 * Lets the lazy list ask for each row's content type by index, looking the record up in the list
 * it holds.
 */
package me.brirenor.app.ui.screens

import me.brirenor.app.data.model.CheckinRecord

/**
 * Adapts a per-record content-type function to the index-based lazy-list API.
 */
class DayCheckinItemContentType(
    private val contentType: (CheckinRecord) -> Any?,
    private val items: List<CheckinRecord>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
