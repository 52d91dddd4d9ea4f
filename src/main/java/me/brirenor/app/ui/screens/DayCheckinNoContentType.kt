package me.brirenor.app.ui.screens

// Default content type for the records listed in DayCheckinDetailSheetContent: none.
object DayCheckinNoContentType : (Any?) -> Any? {
    /**
     * Null gives every record the default content type.
     */
    override fun invoke(item: Any?): Any? = null
}
