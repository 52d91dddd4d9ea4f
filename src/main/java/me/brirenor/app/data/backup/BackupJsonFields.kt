/*
 * Reads and writes optional backup fields on org.json objects, writing null as JSONObject.NULL so
 * the key stays present, and reading an absent key or a JSON null back as Kotlin null.
 */
package me.brirenor.app.data.backup

import org.json.JSONObject

internal fun putOptString(o: JSONObject, key: String, value: String?) {
    o.put(key, value ?: JSONObject.NULL)
}

internal fun putOptInt(o: JSONObject, key: String, value: Int?) {
    if (value != null) o.put(key, value) else o.put(key, JSONObject.NULL)
}

internal fun putOptBoolean(o: JSONObject, key: String, value: Boolean?) {
    if (value != null) o.put(key, value) else o.put(key, JSONObject.NULL)
}

internal fun optStringOrNull(o: JSONObject, key: String): String? {
    if (!o.has(key) || o.isNull(key)) return null
    val s = o.optString(key, "")
    // An empty string also becomes null, so a stored "" reads back as absent.
    return s.ifEmpty { null }
}

internal fun optIntOrSkip(o: JSONObject, key: String): Int? =
    if (!o.has(key) || o.isNull(key)) null else o.optInt(key)

internal fun optBooleanOrSkip(o: JSONObject, key: String): Boolean? =
    if (!o.has(key) || o.isNull(key)) null else o.optBoolean(key)
