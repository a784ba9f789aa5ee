package sdk

import java.io.InputStream

/**
 * Visits the queue's elements in order; read returns whether to go on to the next one.
 */
fun interface ElementVisitor {
    fun read(stream: InputStream, length: Int): Boolean
}
