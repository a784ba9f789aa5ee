/*
 * Writes messages to android.util.Log under one tag, filtered by a level set when the Logger is
 * made.
 */
package util

import android.util.Log

/**
 * Declaration order sets the comparison: VERBOSE lets every message through, ERROR only errors.
 */
enum class LogLevel { VERBOSE, DEBUG, INFO, ERROR }

/**
 * Writes to android.util.Log under one tag the messages at or above its level.
 */
class Logger private constructor(private val level: LogLevel) {

    companion object {
        private const val TAG = "Syvatra"

        fun with(level: LogLevel): Logger = Logger(level)
    }

    fun verbose(format: String, args: Array<out Any>) {
        if (level <= LogLevel.VERBOSE) Log.v(TAG, message(format, args))
    }

    fun debug(format: String, args: Array<out Any>) {
        if (level <= LogLevel.DEBUG) Log.d(TAG, message(format, args))
    }

    fun info(format: String, args: Array<out Any>) {
        if (level <= LogLevel.INFO) Log.i(TAG, message(format, args))
    }

    /**
     * Errors are logged whatever the level.
     */
    fun error(error: Throwable, format: String, args: Array<out Any>) {
        Log.e(TAG, message(format, args), error)
    }

    /**
     * With no arguments the format is logged as it is, so a % in it is not parsed.
     */
    private fun message(format: String, args: Array<out Any>): String =
        if (args.isEmpty()) format else String.format(format, *args)
}
