package queue

import sdk.ElementVisitor
import java.io.Closeable

/**
 * A first-in, first-out queue of byte arrays.
 */
abstract class ObjectQueue : Closeable {
    abstract fun size(): Int

    /** Removes the n eldest elements. */
    abstract fun remove(n: Int)

    abstract fun add(data: ByteArray)

    abstract fun forEach(visitor: ElementVisitor)

    override fun close() {}
}
