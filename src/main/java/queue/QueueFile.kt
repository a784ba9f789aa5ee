/*
 * Keeps a first-in, first-out queue of byte records in one file used as a ring, where a position
 * past the end wraps to just after the 16-byte header. The constructor writes a header for a new
 * file, then reads the length, the count and the first and last elements from disk. remove moves
 * first forward by following each element's length. ringRead and ringWrite split a transfer in two
 * when it crosses the end of the file. buffer is shared by header writes and readElement.
 */
package queue

import java.io.File
import java.io.RandomAccessFile

/**
 * A ring buffer of elements in one file. The 16-byte header holds the file length, the element
 * count and the positions of the first and last elements; each element is a 4-byte length and its
 * bytes. [FileObjectQueue] adds the elements and grows the file.
 */
class QueueFile(file: File) {
    val buffer = ByteArray(HEADER_LENGTH)
    /**
     * Mode rwd writes each change to the file's content through to the storage device before the
     * call returns.
     */
    val raf: RandomAccessFile
    var fileLength: Int
    var elementCount: Int
    /**
     * Position 0 means there is no element, since real elements start at or after the header.
     */
    var first: Element
    var last: Element

    init {
        val isNew = !file.exists()
        raf = RandomAccessFile(file, "rwd")
        if (isNew) {
            raf.setLength(INITIAL_LENGTH.toLong())
            fileLength = INITIAL_LENGTH
            // A count and positions of 0 mark the queue as empty.
            writeHeader(INITIAL_LENGTH, 0, 0, 0)
        }
        // A new file's header is read back as well, so the fields are set the same way for new and
        // existing files.
        raf.seek(0)
        raf.readFully(buffer)
        fileLength = readInt(buffer, 0)
        elementCount = readInt(buffer, 4)
        first = readElement(readInt(buffer, 8))
        last = readElement(readInt(buffer, 12))
    }

    fun isEmpty(): Boolean = elementCount == 0

    /**
     * Wraps only once: with fileLength 4096, position 4100 becomes 16 + 4100 - 4096 = 20.
     */
    fun wrapPosition(position: Int): Int =
        if (position < fileLength) position else HEADER_LENGTH + position - fileLength

    fun writeHeader(fileLength: Int, elementCount: Int, firstPosition: Int, lastPosition: Int) {
        writeInt(buffer, 0, fileLength)
        writeInt(buffer, 4, elementCount)
        writeInt(buffer, 8, firstPosition)
        writeInt(buffer, 12, lastPosition)
        raf.seek(0)
        raf.write(buffer)
    }

    fun readElement(position: Int): Element {
        // Without this check the header's own first bytes would be read as a length.
        if (position == 0) return Element(0, 0)
        // Overwrites the first 4 bytes of buffer, the part that writeHeader also uses.
        ringRead(position, buffer, 0, 4)
        return Element(position, readInt(buffer, 0))
    }

    fun ringWrite(position: Int, data: ByteArray, count: Int) {
        val start = wrapPosition(position)
        // With fileLength 4096, start 4090 and count 10, 6 bytes go at 4090 and the other 4 at 16.
        val beforeEnd = minOf(count, fileLength - start)
        raf.seek(start.toLong())
        raf.write(data, 0, beforeEnd)
        if (beforeEnd < count) {
            raf.seek(HEADER_LENGTH.toLong())
            raf.write(data, beforeEnd, count - beforeEnd)
        }
    }

    fun ringRead(position: Int, data: ByteArray, offset: Int, count: Int) {
        val start = wrapPosition(position)
        val beforeEnd = minOf(count, fileLength - start)
        raf.seek(start.toLong())
        raf.readFully(data, offset, beforeEnd)
        if (beforeEnd < count) {
            raf.seek(HEADER_LENGTH.toLong())
            raf.readFully(data, offset + beforeEnd, count - beforeEnd)
        }
    }

    /**
     * Removes the n eldest elements; more than elementCount throws ArrayIndexOutOfBoundsException.
     */
    fun remove(n: Int) {
        // An n above elementCount throws before anything is changed.
        if (n > elementCount) {
            throw ArrayIndexOutOfBoundsException("Cannot remove $n of $elementCount elements")
        }
        // Removing every element resets the positions to 0 instead of walking them.
        if (n == elementCount) {
            writeHeader(fileLength, 0, 0, 0)
            elementCount = 0
            first = Element(0, 0)
            last = first
            return
        }
        var newFirst = first
        // The next element's length header sits right after the previous element's data: with
        // first at 16 and length 10, the next is at 16 + 4 + 10 = 30.
        repeat(n) { newFirst = readElement(wrapPosition(newFirst.position + 4 + newFirst.length)) }
        writeHeader(fileLength, elementCount - n, newFirst.position, last.position)
        elementCount -= n
        first = newFirst
    }

    companion object {
        const val HEADER_LENGTH = 16
        private const val INITIAL_LENGTH = 4096
        val ZEROES = ByteArray(4096)

        /**
         * Big-endian: 4096 is written as the bytes 0, 0, 16, 0.
         */
        fun writeInt(buffer: ByteArray, offset: Int, value: Int) {
            buffer[offset] = (value shr 24).toByte()
            buffer[offset + 1] = (value shr 16).toByte()
            buffer[offset + 2] = (value shr 8).toByte()
            buffer[offset + 3] = value.toByte()
        }

        private fun readInt(buffer: ByteArray, offset: Int): Int =
            (buffer[offset].toInt() and 0xff shl 24) or (buffer[offset + 1].toInt() and 0xff shl 16) or
                (buffer[offset + 2].toInt() and 0xff shl 8) or (buffer[offset + 3].toInt() and 0xff)
    }
}
