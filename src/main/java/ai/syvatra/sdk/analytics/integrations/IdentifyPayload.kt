/*
 * Builds identify messages: the Builder holds a timestamp and traits, and build passes both to the
 * private constructor.
 */
package ai.syvatra.sdk.analytics.integrations

import ai.syvatra.sdk.analytics.Traits
import java.util.Date

/**
 * An identify message: the user's traits at a time.
 */
class IdentifyPayload private constructor(val timestamp: Date, val traits: Traits) {

    class Builder {
        /**
         * The default is when the builder is made, not when build is called.
         */
        private var timestamp: Date = Date()
        private var traits: Traits = Traits()

        fun timestamp(timestamp: Date): Builder = apply { this.timestamp = timestamp }

        fun traits(traits: Traits): Builder = apply { this.traits = traits }

        fun build(): IdentifyPayload = IdentifyPayload(timestamp, traits)
    }
}
