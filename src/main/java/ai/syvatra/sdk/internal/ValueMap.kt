package ai.syvatra.sdk.internal

/**
 * A map of string keys that reads and writes through the map it is given.
 */
open class ValueMap(delegate: Map<String, Any?>) : MutableMap<String, Any?> by delegate as MutableMap<String, Any?> {
    private val map = delegate

    constructor() : this(LinkedHashMap())
    constructor(initialCapacity: Int) : this(LinkedHashMap(initialCapacity))

    open fun putValue(key: String, value: Any?): ValueMap {
        put(key, value)
        return this
    }

    fun getString(key: String): String? = get(key)?.toString()

    /**
     * The value under key as T: itself when it is one, else a T wrapping it when it is a map.
     */
    fun <T : ValueMap> getValueMap(key: String, clazz: Class<T>): T? {
        val value = get(key)
        return when {
            clazz.isInstance(value) -> clazz.cast(value)
            value is Map<*, *> -> clazz.getConstructor(Map::class.java).newInstance(value)
            else -> null
        }
    }

    override fun equals(other: Any?): Boolean = map == other

    override fun hashCode(): Int = map.hashCode()

    override fun toString(): String = map.toString()
}
