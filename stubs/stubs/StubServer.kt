package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for the SDK's server, for the tests and the example: HTTPS on 127.0.0.1, with the key
 * store that the build makes (the javax.net.ssl.trustStore property names it).
 * POST /batch takes a gzip JSON batch, GET /ip answers the caller's IP, POST /unified-id answers a
 * unified ID made from the identifier it is sent. Replies are gzip when the caller accepts it.
 */
class StubServer : AutoCloseable {
    /** Each batch taken, as sent. */
    val batches = CopyOnWriteArrayList<JSONObject>()

    /** Each unified ID request taken, with the unifiedId that it was answered. */
    val identifierRequests = CopyOnWriteArrayList<JSONObject>()

    /** While set, every request is answered 503 with no body, as by a server that is down. */
    @Volatile
    var unavailable = false

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String
        get() = "https://localhost:${server.address.port}"

    init {
        server.httpsConfigurator = HttpsConfigurator(sslContext())
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    /** The messages of every batch taken, in order. */
    fun messages(): List<JSONObject> = batches.flatMap { batch ->
        val array = batch.getJSONObject("originalData").getJSONArray("batch")
        (0 until array.length()).map { array.getJSONObject(it) }
    }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        val (status, reply) = when {
            unavailable -> 503 to ""
            exchange.requestURI.path == "/ip" -> 200 to exchange.remoteAddress.address.hostAddress
            exchange.requestURI.path == "/batch" -> takeBatch(body)
            exchange.requestURI.path == "/unified-id" -> unifiedId(body)
            else -> 404 to "not found"
        }
        var bytes = reply.toByteArray()
        if (bytes.isNotEmpty() && exchange.requestHeaders.getFirst("Accept-Encoding")?.contains("gzip") == true) {
            bytes = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()
            exchange.responseHeaders.add("Content-Encoding", "gzip")
        }
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun takeBatch(body: ByteArray): Pair<Int, String> {
        val batch = try {
            JSONObject(GZIPInputStream(body.inputStream()).readBytes().toString(Charsets.UTF_8))
        } catch (e: IOException) {
            return 400 to "not gzip"
        } catch (e: JSONException) {
            return 400 to "bad JSON"
        }
        if (batch.optJSONObject("info")?.optString("secretKey").isNullOrEmpty()) return 401 to "no secretKey"
        batches.add(batch)
        val array = batch.getJSONObject("originalData").getJSONArray("batch")
        for (i in 0 until array.length()) println("stub took: ${array.getJSONObject(i)}")
        return 200 to "{\"success\":true}"
    }

    private fun unifiedId(body: ByteArray): Pair<Int, String> {
        val request = try {
            JSONObject(body.toString(Charsets.UTF_8))
        } catch (e: JSONException) {
            return 400 to "bad JSON"
        }
        if (request.optString("key").isEmpty()) return 401 to "no key"
        val digest = MessageDigest.getInstance("SHA-256").digest(request.optString("attr").toByteArray())
        val unifiedId = digest.take(16).joinToString("") { "%02x".format(it) }
        identifierRequests.add(request.put("unifiedId", unifiedId))
        println("stub took identifier: $request")
        return 200 to JSONObject().put("unifiedId", unifiedId).toString()
    }

    private fun sslContext(): SSLContext {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    override fun close() = server.stop(0)
}
