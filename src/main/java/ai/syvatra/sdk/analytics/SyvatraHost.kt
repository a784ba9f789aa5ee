package ai.syvatra.sdk.analytics

import ai.syvatra.sdk.Syvatra
import ai.syvatra.sdk.internal.Configuration
import ai.syvatra.sdk.internal.network.ApiError
import ai.syvatra.sdk.internal.network.NetworkClient
import android.content.Context
import android.net.Uri
import java.io.IOException
import javax.net.ssl.HttpsURLConnection

/**
 * Asks the server for the device's IP and puts it into the context as "ip".
 */
internal fun fetchIpAddress(
    context: Context,
    environment: Configuration.Environment,
    analyticsContext: AnalyticsContext
) {
    try {
        val connection = NetworkClient.getInstance(context)
            .openGetConnection(Uri.parse(environment.baseUrl + "/ip"))
        readReply(connection)?.let { analyticsContext["ip"] = it.trim() }
    } catch (e: Exception) {
        Syvatra.error(e, "Couldn't fetch the IP address")
    }
}

/**
 * Sends the key, the IP and the identifier to the server, and keeps the unified ID that it answers
 * in the traits, their cache and the context.
 */
internal fun buildUnifiedId(
    context: Context,
    secretKey: String,
    ip: String,
    attr: String?,
    analyticsContext: AnalyticsContext,
    environment: Configuration.Environment,
    traits: Traits,
    traitsCache: Traits.Cache
) {
    try {
        val cartographer = traitsCache.cartographer
        val body = cartographer.toJson(mapOf("key" to secretKey, "ip" to ip, "attr" to attr)).toByteArray()
        val connection = NetworkClient.getInstance(context)
            .openPostConnection(Uri.parse(environment.baseUrl + "/unified-id"), body.size)
        connection.outputStream.use { it.write(body) }
        val unifiedId = readReply(connection)?.let { cartographer.fromJson(it)[Traits.UNIFIED_ID_KEY] } ?: return
        traits[Traits.UNIFIED_ID_KEY] = unifiedId
        traitsCache.set(traits)
        analyticsContext.setTraits(traits)
    } catch (e: Exception) {
        Syvatra.error(e, "Couldn't build the unified ID")
    }
}

/**
 * The reply's body on a 2xx status; an error status is logged as an ApiError and gives null.
 */
internal fun readReply(connection: HttpsURLConnection): String? {
    val responseCode = connection.responseCode
    val reply = NetworkClient.openResponseStream(connection).use { it.readBytes().toString(Charsets.UTF_8) }
    if (responseCode in 200..299) return reply
    val error = ApiError.createWithHttpResponseCode(responseCode, reply)
    Syvatra.error(IOException(error.getMessage()), "The server answered %d", responseCode)
    return null
}

/**
 * Reads the advertising ID and the limit-tracking flag from the optional AdvertisingIdClient, found
 * by name, into the context's device.
 */
internal fun loadAdvertisingId(analyticsContext: AnalyticsContext, context: Context) {
    try {
        val info = Class.forName(AnalyticsContext.ADVERTISING_CLASSNAME)
            .getMethod("getAdvertisingIdInfo", Context::class.java)
            .invoke(null, context)!!
        val limited = info.javaClass.getMethod("isLimitAdTrackingEnabled").invoke(info) as Boolean
        val advertisingId = info.javaClass.getMethod("getId").invoke(info) as String?
        analyticsContext.getValueMap("device", AnalyticsContext.Device::class.java)
            ?.putAdvertisingInfo(advertisingId, !limited)
    } catch (e: Exception) {
        Syvatra.error(e, "Couldn't collect the advertising ID")
    }
}
