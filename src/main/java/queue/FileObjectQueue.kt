/*
 * Keeps queued byte arrays in a QueueFile, a circular file whose fixed header is followed by
 * records of a 4-byte length and data, with first and last tracking the oldest and newest record.
 * Wrapped content runs from first to the end of file and continues after the header. add works out
 * the used space, doubles the file until the record fits, and relocates wrapped content before
 * appending. size, add, forEach and close lock on the QueueFile, and the on-disk header is
 * rewritten before in-memory fields change.
 */
package queue

import sdk.ElementVisitor
import java.io.EOFException
import java.io.IOException

class FileObjectQueue(private val queueFile: QueueFile) : ObjectQueue() {

    override fun size(): Int {
        synchronized(queueFile) { return queueFile.elementCount }
    }

    override fun remove(n: Int) {
        try {
            queueFile.remove(n)
        } catch (e: ArrayIndexOutOfBoundsException) {
            // Out-of-range removals reach callers as IOException, the same type the other file
            // operations throw.
            throw IOException(e)
        }

    }

    override fun add(data: ByteArray) {
        val count = data.size
        synchronized(queueFile) {
            if (count < 0 || count > data.size) {
                throw IndexOutOfBoundsException()
            }
            // Room needed for the element and its 4-byte length header
            val elementLength = count + 4
            var previousLength = queueFile.fileLength
            // Unwrapped, used space is the header plus everything from first to the end of last;
            // with first at H+0 and a 20-byte last record at H+100 that is H+124. Wrapped, it is
            // the bytes from 0 to the end of last plus those from first to the end of file.
            val usedBytes = if (queueFile.elementCount == 0) {
                QueueFile.HEADER_LENGTH
            } else {
                val last = queueFile.last
                val firstPosition = queueFile.first.position
                if (last.position >= firstPosition) {
                    last.position - firstPosition + 4 + last.length + QueueFile.HEADER_LENGTH
                } else {
                    last.position + 4 + last.length + previousLength - firstPosition
                }
            }
            var remaining = previousLength - usedBytes
            if (remaining < elementLength) {
                // Double the file until the element fits
                while (true) {
                    // Each doubling adds the old length as free space: with a 4096-byte file, 100
                    // bytes free and 300 needed, one pass gives 4196 free and a new length of
                    // 8192.
                    remaining += previousLength
                    val newLength = previousLength shl 1
                    // A shift past Int.MAX_VALUE yields a smaller or negative value, so this stops
                    // growth instead of writing a bad length.
                    if (newLength < previousLength) {
                        throw EOFException("Cannot grow file beyond $previousLength bytes")
                    }
                    if (remaining >= elementLength) {
                        queueFile.raf.setLength(newLength.toLong())
                        // The new length is forced to disk before records are moved into the added
                        // space.
                        queueFile.raf.channel.force(true)
                        val endOfLast = queueFile.wrapPosition(queueFile.last.position + 4 + queueFile.last.length)
                        // A wrapped queue gets its leading part moved behind the old end of file
                        if (endOfLast <= queueFile.first.position) {
                            val channel = queueFile.raf.channel
                            channel.position(queueFile.fileLength.toLong())
                            // The copied region is then zeroed so the old bytes do not remain
                            // behind the header.
                            var remainingToZero = endOfLast - QueueFile.HEADER_LENGTH
                            val moveCount = remainingToZero.toLong()
                            if (channel.transferTo(QueueFile.HEADER_LENGTH.toLong(), moveCount, channel) != moveCount) {
                                throw AssertionError("Copied insufficient number of bytes!")
                            }
                            var zeroPosition = QueueFile.HEADER_LENGTH
                            while (remainingToZero > 0) {
                                val chunk = minOf(remainingToZero, QueueFile.ZEROES.size)
                                queueFile.ringWrite(zeroPosition, QueueFile.ZEROES, chunk)
                                remainingToZero -= chunk
                                zeroPosition += chunk
                            }
                        }
                        val lastPosition = queueFile.last.position
                        val firstPosition = queueFile.first.position
                        if (lastPosition < firstPosition) {
                            // A last record behind first was moved by fileLength minus the header
                            // length: with an old length of 4096, a last record at H+50 ends up at
                            // 4146.
                            val newLastPosition = queueFile.fileLength + lastPosition - QueueFile.HEADER_LENGTH
                            queueFile.writeHeader(newLength, queueFile.elementCount, firstPosition, newLastPosition)
                            queueFile.last = Element(newLastPosition, queueFile.last.length)
                        } else {
                            queueFile.writeHeader(newLength, queueFile.elementCount, firstPosition, lastPosition)
                        }
                        queueFile.fileLength = newLength
                        break
                    }
                    previousLength = newLength
                }
            }
            val wasEmpty = queueFile.isEmpty()
            val position = if (wasEmpty) {
                QueueFile.HEADER_LENGTH
            } else {
                queueFile.wrapPosition(queueFile.last.position + 4 + queueFile.last.length)
            }
            val newLast = Element(position, count)
            // The shared buffer serves as scratch space for the 4-byte big-endian length prefix.
            QueueFile.writeInt(queueFile.buffer, 0, count)
            queueFile.ringWrite(position, queueFile.buffer, 4)
            queueFile.ringWrite(position + 4, data, count)
            val firstPosition = if (wasEmpty) position else queueFile.first.position
            // The record bytes are written before the header that points to them, and in-memory
            // fields are updated only after the header.
            queueFile.writeHeader(queueFile.fileLength, queueFile.elementCount + 1, firstPosition, position)
            queueFile.last = newLast
            queueFile.elementCount++
            if (wasEmpty) {
                queueFile.first = newLast
            }
        }
    }

    override fun forEach(visitor: ElementVisitor) {
        synchronized(queueFile) {
            // Records are read in order from first; a visitor returning false ends the walk, and
            // each step skips the 4-byte prefix plus the data, wrapping past the end of file.
            var pos = queueFile.first.position
            for (i in 0..<queueFile.elementCount) {
                val current = queueFile.readElement(pos)
                if (!visitor.read(ElementInputStream(queueFile, current), current.length))
                    return
                pos = queueFile.wrapPosition(current.position + 4 + current.length)
            }
        }
    }

    override fun close() {
        synchronized(queueFile) { queueFile.raf.close() }
    }
}
