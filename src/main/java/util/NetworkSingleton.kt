package util

import android.content.Context
import android.os.Build

/**
 * The device's HTTP facts shared by every connection, one instance per process.
 */
class NetworkSingleton private constructor(context: Context) {

    companion object : SingletonHolder<NetworkSingleton, Context>(::NetworkSingleton)

    private val userAgent = System.getProperty("http.agent")
        ?: "SyvaTra-Android/1.0.0 (Android ${Build.VERSION.RELEASE}; App ${context.packageName})"

    fun getUserAgent(): String = userAgent
}
