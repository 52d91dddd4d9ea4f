package me.brirenor.app.data.weather

/**
 * Display data for one weather condition; secondaryEmoji defaults to null.
 */
data class WmoConditionDisplay(
    /** 主天气 emoji */
    val primaryEmoji: String,
    /** 可选的叠加 emoji */
    val secondaryEmoji: String? = null,
    val shortLabel: String,
)
