package util

import java.util.Date

object NanoClock {
    /**
     * Wall-clock time in nanoseconds since the epoch.
     */
    fun currentTimeNanos(): Long {
        val now = java.time.Instant.now()
        return now.epochSecond * 1_000_000_000L + now.nano
    }
}

/**
 * A Date that keeps the nanoseconds it was made from.
 */
class NanoDate(val nanos: Long) : Date(nanos / 1_000_000L)
