/*
 * Turns track and identify calls into JSON messages, queues them and uploads them in batches. The
 * constructor loads or creates the traits, builds the shared context from them, calls
 * attachAdvertisingId and starts the IP request in ipJob. Each message is built in enqueue,
 * appended to the queue under a lock on the queue, and followed by an upload on a one-thread IO
 * scope. An upload copies everything queued, sends it gzipped to /batch, and removes that many
 * eldest elements only when the server answers 2xx.
 */
package ai.syvatra.sdk.internal

import ai.syvatra.sdk.Syvatra
import ai.syvatra.sdk.analytics.AnalyticsContext
import ai.syvatra.sdk.analytics.Options
import ai.syvatra.sdk.analytics.Traits
import ai.syvatra.sdk.analytics.integrations.IdentifyPayload
import ai.syvatra.sdk.analytics.readReply
import ai.syvatra.sdk.internal.network.NetworkClient
import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import queue.AnalyticsBatchWriter
import queue.ObjectQueue
import util.SharedPrefsProvider
import java.io.ByteArrayOutputStream
import java.util.Date
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.GZIPOutputStream

/**
 * Turns calls into messages, keeps them in the queue and uploads them in batches, one upload at a
 * time on the IO dispatcher, after each message is queued.
 */
class Analytics internal constructor(
    internal val application: Context,
    internal val environment: Configuration.Environment,
    private val secretKey: String,
    val identifySecretKey: String?,
    val useNanoTime: Boolean,
    private val enableLogging: Boolean,
    private val options: Options,
    private val queue: ObjectQueue,
    internal val traitsCache: Traits.Cache
) {
    /**
     * Traits come from the cache, or are made with a random anonymousId and saved at once, so a
     * later start with the same cache reuses that anonymousId.
     */
    val traitsRef = AtomicReference(traitsCache.get() as Traits? ?: Traits.create().also { traitsCache.set(it) })
    val contextManager = ContextManager(AnalyticsContext.create(application, traitsRef.get(), false))
    /**
     * With parallelism 1 an upload starts only after the previous one has finished and removed
     * what it sent.
     */
    private val uploads = CoroutineScope(Dispatchers.IO.limitedParallelism(1))

    /** Asks the server for the device's IP; the identifier request waits for it. */
    internal val ipJob: Job

    init {
        contextManager.analyticsContext.attachAdvertisingId(application)
        // ipJob runs on the plain IO dispatcher, beside the uploads; IdentifyCoroutine joins it
        // before sending the identifier.
        ipJob = CoroutineScope(Dispatchers.IO).launch {
            contextManager.analyticsContext.fetchIPFromSyvaTraHost(application, environment)
        }
    }

    fun track(event: String, properties: Properties? = null, options: Options? = null) {
        // A null properties argument is sent as an empty map.
        enqueue(
            mapOf("type" to "track", "event" to event, "properties" to (properties ?: Properties())),
            Date(),
            options
        )
    }

    /**
     * Sends an identify message and keeps the traits that identify merged into traitsRef.
     */
    fun process(payloadBuilder: IdentifyPayload.Builder, options: Options?) {
        val payload = payloadBuilder.build()
        // Saves whatever traitsRef holds at this moment to the cache, before the message is
        // queued.
        traitsCache.set(traitsRef.get())
        enqueue(mapOf("type" to "identify", "traits" to payload.traits), payload.timestamp, options)
    }

    private fun enqueue(fields: Map<String, Any?>, timestamp: Date, options: Options?) {
        // Read once, so the message's anonymousId and userId come from the same traits.
        val traits = traitsRef.get()
        // Per-call options replace this.options whole: only one of the two integration maps is
        // sent.
        val message = ValueMap(fields.toMutableMap())
            .putValue("timestamp", SharedPrefsProvider.toISO8601String(timestamp))
            .putValue("messageId", UUID.randomUUID().toString())
            .putValue("context", contextManager.analyticsContext)
            .putValue("anonymousId", traits.anonymousId())
            .putValue("userId", traits.userId())
            .putValue("integrations", (options ?: this.options).integrations())
        val data = traitsCache.cartographer.toJson(message).toByteArray()
        // This lock is shared with upload, so an add never falls between its read and its removal.
        synchronized(queue) { queue.add(data) }
        // One upload is launched per message; if an earlier upload already sent this message, this
        // one finds the queue empty and returns.
        uploads.launch { upload() }
    }

    /**
     * Sends all that is queued in one batch; what the server refuses stays for the next upload.
     */
    private fun upload() {
        try {
            val elements = ArrayList<ByteArray>()
            // Copies each element's bytes while holding the lock; messages added after this point
            // wait for the next upload.
            synchronized(queue) { queue.forEach { stream, _ -> elements.add(stream.readBytes()) } }
            if (elements.isEmpty()) return
            val traits = traitsRef.get()
            val analyticsContext = contextManager.analyticsContext
            val body = ByteArrayOutputStream()
            // The batch is first written, gzipped, into memory, so its size in bytes is known when
            // the POST connection is opened.
            AnalyticsBatchWriter(
                secretKey, GZIPOutputStream(body), traits.anonymousId(), traits.userId(),
                analyticsContext.getString("userAgent"), analyticsContext.getString("ip")
            ).use { writer ->
                writer.writeHeader()
                elements.forEach { writer.writeElement(String(it)) }
                writer.endBatch()
            }
            val connection = NetworkClient.getInstance(application)
                .openPostConnection(Uri.parse(environment.baseUrl + "/batch"), body.size())
            connection.outputStream.use { body.writeTo(it) }
            // readReply gives null on an error status, and then nothing is removed.
            if (readReply(connection) != null) {
                // The queue is first-in, first-out, so removing elements.size from the head
                // removes exactly the elements sent, even if more were added meanwhile.
                synchronized(queue) { queue.remove(elements.size) }
                if (enableLogging) Syvatra.debug("Uploaded %d messages", elements.size)
            }
        } catch (e: Exception) {
            // Failures are logged and not rethrown; the elements stay queued and are sent again by
            // the next upload.
            Syvatra.error(e, "Couldn't upload the queued messages")
        }
    }

    /**
     * Holds the context that every message carries; setting traits puts a copy of them into it.
     */
    class ContextManager(val analyticsContext: AnalyticsContext) {
        /**
         * Reading throws NullPointerException when the context holds no traits.
         */
        var traits: Traits
            get() = analyticsContext.traits()!!
            set(value) = analyticsContext.setTraits(value)
    }
}
