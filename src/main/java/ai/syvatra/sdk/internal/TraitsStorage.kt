/*
 * Stores one map of traits as JSON under the preferences key "traits" and keeps an in-memory copy.
 * get parses the stored JSON only while that copy is empty, set and delete update the copy and the
 * preferences together, and subclasses choose through create which ValueMap the parsed map
 * becomes.
 */
package ai.syvatra.sdk.internal

import android.content.Context
import util.SharedPrefsProvider
import java.io.IOException

abstract class TraitsStorage(context: Context, val cartographer: Cartographer, tag: String) {

    private val preferences = SharedPrefsProvider.getSyvaTraSharedPreferences(context, tag)
    private var cachedTraits: ValueMap? = null

    fun get(): ValueMap? {
        if (cachedTraits == null) {
            // A parse failure returns null without caching anything, so the next get reads and
            // parses the stored string again.
            preferences.getString("traits", null)?.let { cachedTraitsString ->
                try { cachedTraits = create(cartographer.fromJson(cachedTraitsString).toMutableMap()) }
                catch (e: IOException) { return null }
            }
        }
        return cachedTraits
    }

    abstract fun create(traits: Map<String, Any?>): ValueMap

    fun isSet(): Boolean {
        return preferences.contains("traits")
    }

    fun set(newTraits: ValueMap) {
        cachedTraits = newTraits
        val traitsJson = cartographer.toJson(newTraits)
        with(preferences.edit()) {
            putString("traits", traitsJson)
            apply()
        }
    }

    fun delete() {
        cachedTraits = null
        with(preferences.edit()) {
            remove("traits")
            apply()
        }
    }

}
