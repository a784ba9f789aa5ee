package ai.syvatra.sdk.analytics

/**
 * Per-message options: which integrations the message is sent to.
 */
class Options {
    private val integrations = LinkedHashMap<String, Any>()

    fun integrations(): Map<String, Any> = integrations

    fun setIntegration(key: String, enabled: Boolean): Options {
        integrations[key] = enabled
        return this
    }
}
