package me.brirenor.app.ui.screens

// Default content type for the records listed in DayCheckinDetailSheetContent: none.
object DayCheckinNoKeyLambda : kotlin.Function1<kotlin.Any?, kotlin.Any?> {
    /**
     * Null gives every record the default content type.
     */
    override fun invoke(item: kotlin.Any?): kotlin.Any? = null
}
