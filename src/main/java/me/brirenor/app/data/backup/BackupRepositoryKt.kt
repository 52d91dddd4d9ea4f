package me.brirenor.app.data.backup

import org.json.JSONObject

/**
 * JSONObject.NULL keeps the key; put with a null value would remove it.
 */
internal fun JSONObject.putOptString(key: String, value: String?) {
    put(key, value ?: JSONObject.NULL)
}

internal fun JSONObject.putOptInt(key: String, value: Int?) {
    if (value != null) put(key, value) else put(key, JSONObject.NULL)
}

internal fun JSONObject.putOptBoolean(key: String, value: Boolean?) {
    if (value != null) put(key, value) else put(key, JSONObject.NULL)
}

/**
 * Missing, JSON null and "" all give null, so an empty string does not round-trip.
 */
internal fun JSONObject.optStringOrNull(key: String): String? {
    if (!has(key) || isNull(key)) return null
    val s = optString(key, "")
    return s.ifEmpty { null }
}

/** Alias for [optStringOrNull] (backup JSON field readers). */
internal fun JSONObject.optNullableString(key: String): String? = optStringOrNull(key)

/**
 * Absent or null gives null rather than optInt's default 0.
 */
internal fun JSONObject.optIntOrSkip(key: String): Int? =
    if (!has(key) || isNull(key)) null else optInt(key)

internal fun JSONObject.optBooleanOrSkip(key: String): Boolean? =
    if (!has(key) || isNull(key)) null else optBoolean(key)
