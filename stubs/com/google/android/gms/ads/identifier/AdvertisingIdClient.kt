package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

/**
 * Stand-in for the ad service's client, which no registry here serves: only what the SDK's
 * loadAdvertisingId calls, on the class path of the tests and the example alone.
 */
class AdvertisingIdClient {
    class Info(private val id: String, private val limitAdTracking: Boolean) {
        fun getId(): String = id

        fun isLimitAdTrackingEnabled(): Boolean = limitAdTracking
    }

    companion object {
        private val id = UUID.randomUUID().toString()

        /** Set by a test, as a user who limits ad tracking. */
        @JvmStatic
        var limitAdTracking = false

        @JvmStatic
        fun getAdvertisingIdInfo(context: Context): Info = Info(id, limitAdTracking)
    }
}
