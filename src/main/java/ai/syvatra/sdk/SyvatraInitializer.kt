/*
 * Runs at app startup through androidx.startup to create the Syvatra client. It reads the secret
 * key and the optional identify key from the manifest metadata, then builds a production
 * Configuration. Analytics is initialized synchronously on the returned client. setup then runs on
 * an IO coroutine only to log whether it succeeded.
 */
package ai.syvatra.sdk

import ai.syvatra.sdk.internal.Configuration

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.startup.Initializer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class SyvatraInitializer : Initializer<Syvatra> {

    companion object {

        internal fun initialize(context: Context): Syvatra {
            // Android 13 and later need the ApplicationInfoFlags overload, and older versions take
            // the int flag. Both request GET_META_DATA so metaData is filled in.
            val applicationInfo = context.packageManager.run {
                val pkgName = context.packageName
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    getApplicationInfo(
                        pkgName,
                        PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                    )
                } else {
                    getApplicationInfo(pkgName, PackageManager.GET_META_DATA)
                }
            }
            val secretKey = applicationInfo.metaData.getString("ai.syvatra.sdk.SECRET_KEY")
            // A missing or empty key throws here, which aborts the startup initializer.
            if (secretKey.isNullOrEmpty()) {
                throw IllegalArgumentException(
                    """
    ******************************************************************************
    * The Syvatra SDK was initialized incorrectly. Clients should follow the     *
    * instructions here:                                                         *
    * to add a valid Write Key inside the AndroidManifest.                       *
    ******************************************************************************"""
                )
            }
            val identifySecretKey = applicationInfo.metaData.getString(
                "ai.syvatra.sdk.IDENTIFY_SECRET_KEY"
            )
            val config = Configuration.build {
                configure(secretKey, identifySecretKey, this)
            }
            // Analytics is built before the coroutine starts, so the returned client can track at
            // once. The later setup call then finds analytics set and only reassigns environment
            // and logs.
            val client = Syvatra.getInstance(context)
            client.environment = config.environment
            client.initAnalytics(secretKey, identifySecretKey)
            CoroutineScope(Dispatchers.IO).launch {
                when (val result = Syvatra.setup(context, config)) {
                    is SyvatraSetupResult.Success -> {
                        Syvatra.info("Setup Syvatra Universal SDK has done")
                    }
                    is SyvatraSetupResult.Error -> {
                        Syvatra.error(IllegalStateException(), result.error)
                    }
                }
                // Cancels the scope created just for this launch once the result has been logged.
                cancel("Close GlobalScope")
            }
            return client
        }

        internal fun configure(
            secretKey: String,
            identifySecretKey: String?,
            builder: Configuration.Builder
        ) {
            builder.environment = Configuration.Environment.PRODUCTION
            builder.secretKey = secretKey
            if (identifySecretKey != null) {
                builder.enableIdentifier = true
            }
        }
    }

    /**
     * No dependencies, so this initializer does not wait for any other one.
     */
    override fun dependencies() = mutableListOf<Class<out Initializer<*>>>()

    override fun create(context: Context): Syvatra = initialize(context)
}
