/*
 * Opens HTTPS connections for POST and GET with redirects followed, gzip accepted, fixed timeouts
 * and a User-Agent taken from a NetworkSingleton. The companion extends SingletonHolder with
 * ClientConstructor, which builds instances from a Context. Its helpers reject URLs that are not
 * HTTPS and turn a finished connection into a readable body stream, decompressing gzip when the
 * response declares it.
 */
package ai.syvatra.sdk.internal.network

import ai.syvatra.sdk.Syvatra
import android.content.Context
import android.net.Uri
import util.NetworkSingleton
import util.SingletonHolder
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection

internal class NetworkClient(context: Context) {

    companion object : SingletonHolder<NetworkClient, Context>(ClientConstructor.instance) {
        fun openHttpsConnection(url: Uri): HttpsURLConnection {
            val connection = URL(url.toString()).openConnection()
            // URL.openConnection returns an HttpsURLConnection only for https URLs, so any other
            // scheme, such as http, reaches the exception below.
            return if (connection is HttpsURLConnection) {
                Syvatra.debug("openHttpsConnection Uri: $url")

                connection
            } else {
                throw IllegalArgumentException("The scheme of the server url must be https.$url")
            }
        }

        fun openResponseStream(connection: HttpsURLConnection): InputStream {
            // Codes below 400 read from inputStream, and 400 and above read from errorStream,
            // because inputStream throws for error codes.
            var inputStream: InputStream =
                if (connection.responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                    connection.inputStream
                } else {
                    // An error status with no body has no error stream.
                    connection.errorStream ?: ByteArrayInputStream(ByteArray(0))
                }

            var isGzipResponse = false
            // contentEncoding is null when the header is absent, which gives an empty list and no
            // decoding. The match ignores case, so "GZIP" also counts.
            listOfNotNull(connection.contentEncoding).forEach { encoding ->
                if (encoding.equals("gzip", true)) {
                    isGzipResponse = true
                    return@forEach
                }
            }
            if (isGzipResponse) {
                inputStream = GZIPInputStream(inputStream)
            }

            return inputStream
        }
    }

    private val client: NetworkSingleton = NetworkSingleton.getInstance(context)
    /**
     * Both timeouts are 10 * 1000 = 10000 milliseconds, set on every connection this class opens.
     */
    private val connectTimeoutMillis = 10 * 1000
    private val readTimeoutMillis = 10 * 1000

    fun openPostConnection(requestUri: Uri, contentLength: Int): HttpsURLConnection {
        val connection = openHttpsConnection(requestUri)

        connection.apply {
            instanceFollowRedirects = true
            connectTimeout = connectTimeoutMillis
            readTimeout = readTimeoutMillis

            requestMethod = "POST"
            // This lets the caller write the JSON body to the output stream after the method
            // returns. contentLength is sent exactly as given.
            doOutput = true

            setRequestProperty("Accept-Encoding", "gzip")
            setRequestProperty("User-Agent", client.getUserAgent())
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Content-Length", contentLength.toString())
        }

        return connection
    }

    fun openGetConnection(requestUri: Uri): HttpsURLConnection {
        val connection = openHttpsConnection(requestUri)

        connection.apply {
            instanceFollowRedirects = true
            connectTimeout = connectTimeoutMillis
            readTimeout = readTimeoutMillis

            requestMethod = "GET"

            setRequestProperty("Accept-Encoding", "gzip")
            setRequestProperty("User-Agent", client.getUserAgent())
        }

        return connection
    }
}
