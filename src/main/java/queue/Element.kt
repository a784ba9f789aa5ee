package queue

import java.io.InputStream

/**
 * An element of a [QueueFile]: its 4-byte length header starts at position, its data follows.
 */
class Element(val position: Int, val length: Int)

/**
 * Reads an element's data through the ring, wrapping past the end of the file.
 */
class ElementInputStream(private val queueFile: QueueFile, element: Element) : InputStream() {
    private var position = queueFile.wrapPosition(element.position + 4)
    private var remaining = element.length

    override fun read(): Int {
        val single = ByteArray(1)
        return if (read(single, 0, 1) == 1) single[0].toInt() and 0xff else -1
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (remaining == 0) return -1
        val count = minOf(length, remaining)
        queueFile.ringRead(position, buffer, offset, count)
        position = queueFile.wrapPosition(position + count)
        remaining -= count
        return count
    }

    override fun available(): Int = remaining
}
