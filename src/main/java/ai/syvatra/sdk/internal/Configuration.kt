package ai.syvatra.sdk.internal

class Configuration private constructor(
    val environment: Environment,
    val secretKey: String,
    val identifySecretKey: String?
) {
    enum class Environment {
        PRODUCTION;

        /**
         * The API's base URL, such as https://localhost:8443, read at each request from the system
         * property ai.syvatra.sdk.API_URL.
         */
        val baseUrl: String
            get() = System.getProperty("ai.syvatra.sdk.API_URL", "")
    }

    class Builder {
        var environment = Environment.PRODUCTION
        var secretKey = ""
        var identifySecretKey: String? = null

        /** The identify secret key is used only when this is set. */
        var enableIdentifier = false
    }

    companion object {
        fun build(block: Builder.() -> Unit): Configuration {
            val builder = Builder().apply(block)
            return Configuration(
                builder.environment,
                builder.secretKey,
                builder.identifySecretKey.takeIf { builder.enableIdentifier }
            )
        }
    }
}
