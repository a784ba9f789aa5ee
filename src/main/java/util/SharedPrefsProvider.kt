/*
 * Helpers over Context and dates: the SDK's named preferences, permission and class checks,
 * package info, typed system services and UTC timestamps.
 */
package util

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object SharedPrefsProvider {

    /**
     * Each tag gets its own private file, named syvatra- followed by the tag; the tag analytics
     * gives syvatra-analytics.
     */
    fun getSyvaTraSharedPreferences(context: Context, tag: String): SharedPreferences =
        context.getSharedPreferences("syvatra-$tag", Context.MODE_PRIVATE)

    fun hasPermission(context: Context, permission: String): Boolean =
        context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    fun isOnClassPath(className: String): Boolean = try {
        Class.forName(className)
        true
    } catch (e: ClassNotFoundException) {
        false
    }

    @Suppress("DEPRECATION")
    fun getPackageInfo(context: Context): PackageInfo =
        context.packageManager.getPackageInfo(context.packageName, 0)

    /**
     * The cast is unchecked, so a wrong T fails only where the result is used.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getSystemService(context: Context, name: String): T = context.getSystemService(name) as T

    /**
     * Formats the date in UTC, to the millisecond, as 2026-01-31T12:00:00.000Z.
     */
    fun toISO8601String(date: Date): String {
        // A new formatter on each call, because one SimpleDateFormat must not be shared between
        // threads without a lock.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(date)
    }
}
