/*
 * Exercises FileObjectQueue over QueueFile and InMemoryObjectQueue. It checks element order after
 * removal, wrapping, growth and reopening, that forEach stops early, and what each queue does when
 * asked to remove more than it holds.
 */
package queue

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.IOException

class ObjectQueueTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun contents(queue: ObjectQueue): List<String> {
        val read = ArrayList<String>()
        // read.add returns true, so every visit continues and all elements are read in order.
        queue.forEach { stream, _ -> read.add(stream.readBytes().toString(Charsets.UTF_8)) }
        return read
    }

    @Test
    fun fileQueueKeepsWrappedElementsInOrderAcrossGrowthAndReopen() {
        val file = folder.newFile()
        // Deleting the empty temp file makes QueueFile start from no file.
        file.delete()
        // There are 70 elements, each padded to 100 bytes.
        val elements = (0 until 70).map { "element $it ".padEnd(100, '.') }
        val queue = FileObjectQueue(QueueFile(file))
        elements.take(30).forEach { queue.add(it.toByteArray()) }
        // Removing the first 20 of 30 moves the head forward, which leaves free space at the start
        // for later elements to wrap into.
        queue.remove(20)
        // The next elements wrap past the end of the 4096-byte file, then make it grow.
        elements.drop(30).forEach { queue.add(it.toByteArray()) }
        assertEquals(elements.drop(20), contents(queue))
        // The 50 remaining elements hold 5000 bytes of data, more than 4096, so the file doubles
        // to 8192.
        assertEquals(8192L, file.length())
        queue.close()

        val reopened = FileObjectQueue(QueueFile(file))
        assertEquals(50, reopened.size())
        assertEquals(elements.drop(20), contents(reopened))
    }

    @Test
    fun eachQueueStopsAVisitAndRefusesRemovingMoreThanItHolds() {
        val fileQueue = FileObjectQueue(QueueFile(folder.newFolder().resolve("queue")))
        val memoryQueue = InMemoryObjectQueue()
        for (queue in listOf(fileQueue, memoryQueue)) {
            listOf("a", "b", "c").forEach { queue.add(it.toByteArray()) }
            var visited = 0
            // The first visit returns true (1 < 2) and the second returns false, so the visit
            // stops after two of the three elements.
            queue.forEach { _, _ -> ++visited < 2 }
            assertEquals(2, visited)
        }
        // Asked for 4 of 3 elements, the file queue throws IOException and the memory queue throws
        // NoSuchElementException.
        assertThrows(IOException::class.java) { fileQueue.remove(4) }
        assertThrows(NoSuchElementException::class.java) { memoryQueue.remove(4) }
    }
}
