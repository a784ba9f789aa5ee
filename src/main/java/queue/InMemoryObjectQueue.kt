/*
 * FIFO queue kept in a LinkedList: add appends at the tail, remove drops from the head, and
 * forEach visits oldest first until the visitor returns false.
 */
package queue

import sdk.ElementVisitor
import java.io.ByteArrayInputStream
import java.util.LinkedList

class InMemoryObjectQueue : ObjectQueue() {
    private val items = LinkedList<ByteArray>()

    override fun size(): Int {
        return items.size
    }

    override fun remove(n: Int) {
        for (i in 0..<n) {
            // Removing more items than are held throws NoSuchElementException from the LinkedList.
            items.remove()
        }
    }

    override fun add(data: ByteArray) {
        items.add(data)
    }

    override fun forEach(visitor: ElementVisitor) {
        val size = items.size
        for (i in 0..<size) {
            val data = items[i]
            if (!visitor.read(ByteArrayInputStream(data), data.size)) return
        }
    }
}
