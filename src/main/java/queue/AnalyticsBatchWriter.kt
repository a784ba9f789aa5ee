/*
 * Builds one gzip-compressed JSON upload. Call writeHeader first: it opens the outer object,
 * writes a complete info object, then opens originalData with its context and leaves a batch array
 * open. writeElement then appends pre-serialized messages straight to the BufferedWriter,
 * bypassing JsonWriter, so elements are neither validated nor escaped. endBatch closes the array,
 * originalData and the outer object, and close must come last.
 */
package queue

import android.util.JsonWriter
import java.io.BufferedWriter
import java.io.Closeable
import java.io.OutputStreamWriter
import java.util.zip.GZIPOutputStream

class AnalyticsBatchWriter(
    private val secretKey: String,
    stream: GZIPOutputStream,
    private val anonymousId: String?,
    private val userId: String?,
    private val userAgent: String?,
    private val ip: String?
) : Closeable {
    private val writer: BufferedWriter = BufferedWriter(OutputStreamWriter(stream))
    private val json: JsonWriter = JsonWriter(writer)
    /**
     * Set to true by writeHeader so the first element gets no leading comma; every later element
     * is preceded by one.
     */
    internal var batchEmpty = false

    internal fun writeHeader() {
        // One timestamp is reused for info.receivedAt, sentAt and originalData.receivedAt, so all
        // three are equal.
        val sentAt = System.currentTimeMillis()
        json.beginObject()
        json.name("info").beginObject()
        json.name("sdk").value("cip")
        json.name("type").value("batch")
        json.name("source").value("android")
        json.name("method").value("sdk2s")
        json.name("secretKey").value(secretKey)
        if (anonymousId != null) {
            json.name("anonymousId").value(anonymousId)
        }
        if (userId != null) {
            json.name("userId").value(userId)
        }
        if (userAgent != null) {
            json.name("userAgent").value(userAgent)
        }
        if (ip != null) {
            json.name("ip").value(ip)
        }
        json.name("receivedAt").value(sentAt)
        json.endObject()
        json.name("originalData").beginObject()
        json.name("sdk").value("cip")
        json.name("source").value("android")
        json.name("sentAt").value(sentAt)
        json.name("receivedAt").value(sentAt)
        json.name("context").beginObject()
        json.name("library").beginObject()
        json.name("name").value("cip-sdk-android")
        json.name("version").value("1.0.0")
        json.endObject()
        json.endObject()
        // The batch array sits inside originalData, which endBatch closes with its second
        // endObject.
        json.name("batch").beginArray()
        batchEmpty = true
    }

    /**
     * Writes one queued message, already JSON, as the next element of the batch array.
     */
    internal fun writeElement(element: String): AnalyticsBatchWriter {
        // Commas are written by hand because raw strings go past JsonWriter, which cannot separate
        // them itself.
        if (!batchEmpty) {
            writer.write(",")
        }
        writer.write(element)
        batchEmpty = false
        return this
    }

    internal fun endBatch(): AnalyticsBatchWriter {
        json.endArray()
        json.endObject()
        json.endObject()
        return this
    }

    override fun close() {
        // Closing the JsonWriter also closes the wrapped writers and the gzip stream, which
        // completes the compressed output.
        json.close()
    }
}
