/*
 * Collects the logging, timing and default-options settings; build opens the message queue and the
 * traits cache and hands them to Analytics.
 */
package ai.syvatra.sdk.internal

import ai.syvatra.sdk.analytics.Options
import ai.syvatra.sdk.analytics.Traits
import android.content.Context
import queue.FileObjectQueue
import queue.InMemoryObjectQueue
import queue.QueueFile
import java.io.File
import java.io.IOException

class AnalyticsBuilder(
    private val context: Context,
    private val environment: Configuration.Environment,
    private val secretKey: String,
    private val identifySecretKey: String?
) {
    var enableLogging = false
    var useNanoTime = false
    var options = Options()

    /**
     * Keeps the messages in a file of the app's files, or in memory when that file can't be opened.
     */
    fun build(): Analytics {
        val queue = try {
            // The messages live in the file syvatra-messages under filesDir, so they outlive the
            // process.
            FileObjectQueue(QueueFile(File(context.filesDir, "syvatra-messages")))
        } catch (e: IOException) {
            // When the file can't be opened the queue is in memory, and its messages are lost when
            // the process ends.
            InMemoryObjectQueue()
        }
        return Analytics(
            context.applicationContext, environment, secretKey, identifySecretKey, useNanoTime,
            enableLogging, options, queue, Traits.Cache(context, Cartographer(), "analytics")
        )
    }
}
