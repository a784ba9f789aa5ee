package ai.syvatra.sdk.analytics

import ai.syvatra.sdk.internal.Cartographer
import ai.syvatra.sdk.internal.TraitsStorage
import ai.syvatra.sdk.internal.ValueMap
import android.content.Context
import java.util.Collections
import java.util.UUID

/**
 * What is known of the user: the anonymousId, userId and traits such as email and phone.
 */
class Traits : ValueMap {
    constructor() : super()
    constructor(delegate: Map<String, Any?>) : super(delegate)

    fun putUserId(userId: String): Traits = apply { put(USER_ID_KEY, userId) }

    fun userId(): String? = getString(USER_ID_KEY)

    fun anonymousId(): String? = getString(ANONYMOUS_ID_KEY)

    fun email(): String? = getString(EMAIL_KEY)

    fun phone(): String? = getString(PHONE_KEY)

    fun unmodifiableCopy(): Traits = Traits(Collections.unmodifiableMap(LinkedHashMap(this)))

    /**
     * Keeps the traits in the SDK's shared preferences for tag.
     */
    class Cache(context: Context, cartographer: Cartographer, tag: String) :
        TraitsStorage(context, cartographer, tag) {
        override fun create(traits: Map<String, Any?>): Traits = Traits(traits)
    }

    companion object {
        const val ANONYMOUS_ID_KEY = "anonymousId"
        const val USER_ID_KEY = "userId"
        const val EMAIL_KEY = "email"
        const val PHONE_KEY = "phone"
        const val UNIFIED_ID_KEY = "unifiedId"

        /** New traits, with a random anonymousId. */
        fun create(): Traits = Traits().apply { put(ANONYMOUS_ID_KEY, UUID.randomUUID().toString()) }
    }
}
