/*
 * Wraps an Analytics instance behind a client that the companion resolves from a Context through
 * SingletonHolder's getInstance, and the static track, identify and screen calls forward to that
 * client. setup checks the secret key and builds the Analytics once. Every instance call reads
 * analyticsInstance, which throws until initAnalytics has run. environment must be assigned before
 * initAnalytics, because the builder reads it. identify merges the user id and traits into the
 * shared traitsRef, may launch IdentifyCoroutine in the background, and then processes an identify
 * payload built from the merged traits.
 */
package ai.syvatra.sdk

import ai.syvatra.sdk.analytics.Options
import ai.syvatra.sdk.analytics.Traits
import ai.syvatra.sdk.analytics.integrations.IdentifyPayload
import ai.syvatra.sdk.internal.Analytics
import ai.syvatra.sdk.internal.AnalyticsBuilder
import ai.syvatra.sdk.internal.Configuration
import ai.syvatra.sdk.internal.IdentifyCoroutine
import ai.syvatra.sdk.internal.Properties

import android.Manifest
import android.content.Context

import androidx.annotation.Keep

import util.SharedPrefsProvider

import util.LogLevel
import util.Logger
import util.NanoClock
import util.NanoDate
import util.SingletonHolder

import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Keep
class Syvatra(
    private val context: Context
) {
    @Keep
    companion object : SingletonHolder<Syvatra, Context>(::Syvatra) {

        private val logger = Logger.with(LogLevel.DEBUG)

        /**
         * environment is assigned before the key check, so even a call that returns Error changes
         * it. A second call with a key keeps the existing Analytics and only returns Success
         * carrying that key.
         */
        fun setup(context: Context, configuration: Configuration): SyvatraSetupResult<String> {
            val client = this.with(context)
            client.environment = configuration.environment
            val secretKey = configuration.secretKey
            if (secretKey.isEmpty()) {
                return SyvatraSetupResult.Error("Couldn't start SyvatraSDK without secretKey")
            }
            if (!client.isAnalyticsInitialized()) {
                client.initAnalytics(secretKey, configuration.identifySecretKey)
            }
            return SyvatraSetupResult.Success(secretKey)
        }

        fun with(context: Context): Syvatra {
            return getInstance(context)
        }

        fun track(
            context: Context,
            event: String,
            properties: Properties? = null,
            options: Options? = null
        ) {
            with(context).track(event, properties, options)
        }

        fun identify(
            context: Context,
            userId: String,
            traits: Traits? = null,
            options: Options? = null
        ) {
            with(context).identify(userId, traits, options)
        }

        fun screen(context: Context, name: String, properties: Properties? = null) {
            this.with(context).screen(name, properties)
        }

        /**
         * These inline helpers pass the message and arguments to the companion's logger, created
         * with LogLevel.DEBUG.
         */
        @Suppress("NOTHING_TO_INLINE")
        internal inline fun debug(format: String, vararg args: Any) {
            logger.debug(format, args)
        }

        @Suppress("NOTHING_TO_INLINE")
        internal inline fun info(format: String, vararg args: Any) {
            logger.info(format, args)
        }

        @Suppress("NOTHING_TO_INLINE")
        internal inline fun verbose(format: String, vararg args: Any) {
            logger.verbose(format, args)
        }

        @Suppress("NOTHING_TO_INLINE")
        internal inline fun error(error: Throwable, format: String, vararg args: Any) {
            logger.error(error, format, args)
        }
    }


    /**
     * Reading this before assignment throws UninitializedPropertyAccessException, and
     * initAnalytics reads it, so every caller sets it first.
     */
    internal lateinit var environment: Configuration.Environment
    /**
     * Stays null until initAnalytics runs; a non-null value is what isAnalyticsInitialized treats
     * as set up.
     */
    private var analytics: Analytics? = null

    init {
        // If the permission check returns false, require throws IllegalArgumentException, so the
        // client is never constructed and getInstance fails with it.
        val hasPermission = SharedPrefsProvider.hasPermission(context, Manifest.permission.INTERNET)
        require(hasPermission) {
            "INTERNET permission is required."
        }
    }

    private val analyticsInstance: Analytics
        get() {
            if (isAnalyticsInitialized()) {
                return analytics!!
            }
            throw IllegalStateException("SyvatraUniversalSDK hasn't initialized yet")
        }

    private fun isAnalyticsInitialized(): Boolean {
        return analytics != null
    }

    fun track(
        event: String,
        properties: Properties? = null,
        options: Options? = null
    ) {
        analyticsInstance.track(event, properties, options)
    }

    fun identify(
        userId: String,
        traits: Traits? = null,
        options: Options? = null
    ) {
        val analyticsInstance = this.analyticsInstance
        // At least one of a non-empty userId or non-empty traits is required; identify("", null)
        // reaches the else branch and throws.
        if (userId.isNotEmpty() || !traits.isNullOrEmpty()) {
            // With useNanoTime the timestamp comes from NanoClock; setup always builds with
            // useNanoTime on.
            val now = if (analyticsInstance.useNanoTime) NanoDate(NanoClock.currentTimeNanos()) else Date()
            // When traitsRef holds no Traits, the merges and the contextManager update below are
            // skipped.
            val traitsCache: Traits? = analyticsInstance.traitsRef.get()
            // An empty userId leaves the known user in place.
            if (userId.isNotEmpty()) traitsCache?.putUserId(userId)
            if (traits != null) {
                traitsCache?.putAll(traits)
            }
            traitsCache?.let {
                analyticsInstance.traitsRef.set(it)
                analyticsInstance.contextManager.traits = it
            }
            // Phone wins over email, and email over the id. For example, with no phone or email
            // and userId "u1" the result is "external_id:u1". With an empty userId the cached
            // userId is used instead.
            val identifier: String? = traitsCache?.phone()?.let { "mobile:${it}" }
                ?: traitsCache?.email()?.let { "email:${it}" }
                ?: "external_id:${userId.ifEmpty { traitsCache?.userId().orEmpty() }}"
            identifier?.let {
                // The background identify runs only when an identify secret key was configured. It
                // is launched on Dispatchers.IO and identify does not wait for it.
                analyticsInstance.identifySecretKey?.let {
                    CoroutineScope(Dispatchers.IO).launch(
                        block = IdentifyCoroutine(analyticsInstance, identifier)
                    )
                }
            }
            // The payload takes the traits as they stand in traitsRef after the merge above,
            // stamped with the time taken at the start.
            val payload = IdentifyPayload.Builder()
                .timestamp(now)
                .traits(analyticsInstance.traitsRef.get()!!)
            analyticsInstance.process(payload, options)
        } else {
            throw IllegalArgumentException("Either userId or some traits must be provided.")
        }
    }

    fun screen(name: String, properties: Properties?) {
        // A screen is sent as an ordinary track event named after the screen, with no options.
        analyticsInstance.track(name, properties)
    }

    internal fun initAnalytics(secretKey: String, identifySecretKey: String?) {
        // Each call replaces any existing Analytics, so callers check isAnalyticsInitialized first
        // when they must keep it.
        val builder = AnalyticsBuilder(context, environment, secretKey, identifySecretKey)
            .apply {
                enableLogging = true
                useNanoTime = true
                val options = Options()
                // Integrations holding a Boolean are written back unchanged; any other value is
                // switched to true. For example, an entry holding a map becomes true.
                options
                    .integrations()
                    .forEach { (key, value) ->
                        if (value is Boolean) {
                            options.setIntegration(key, value)
                        } else {
                            options.setIntegration(key, true)
                        }
                    }
                this.options = options
            }
        this.analytics = builder.build()
    }
}
