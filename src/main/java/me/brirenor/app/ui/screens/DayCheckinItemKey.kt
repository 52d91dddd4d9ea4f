/*
 * Maps a list index to a key: the record at that index in items goes through key.
 */
package me.brirenor.app.ui.screens

import me.brirenor.app.data.model.CheckinRecord

/**
 * Adapts a per-record key function to the index-based lazy-list API.
 */
class DayCheckinItemKey(
    private val key: (CheckinRecord) -> Any,
    private val items: List<CheckinRecord>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
