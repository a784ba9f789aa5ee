/*
 * Converts between maps and JSON text with org.json, turning nested objects and arrays back into
 * maps and lists.
 */
package ai.syvatra.sdk.internal

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Turns maps into JSON and back; nested maps and lists are kept.
 */
class Cartographer {

    fun fromJson(json: String): Map<String, Any?> = try {
        toMap(JSONObject(json))
    } catch (e: JSONException) {
        // Malformed JSON reaches callers as an IOException.
        throw IOException(e)
    }

    fun toJson(map: Map<*, *>): String = JSONObject(map).toString()

    private fun toMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { toValue(json.get(it)) }

    private fun toValue(value: Any?): Any? = when (value) {
        is JSONObject -> toMap(value)
        is JSONArray -> (0 until value.length()).map { toValue(value.get(it)) }
        // JSON null becomes Kotlin null, so to a caller an explicit null looks like a missing key.
        JSONObject.NULL -> null
        else -> value
    }
}
