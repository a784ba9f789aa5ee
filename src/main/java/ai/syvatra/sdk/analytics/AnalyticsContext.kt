/*
 * Assembles the device, app, network, locale and session description that accompanies analytics
 * data, kept as a map of nested maps under fixed keys such as "app", "device" and "network". The
 * companion's create fills a new instance in a fixed order, and setTraits must run before
 * putDevice because putDevice reads the stored traits. Advertising info, the IP lookup and
 * unified-ID generation are added later from coroutines, so the backing map is concurrent.
 * generateUnifiedId only proceeds once an "ip" entry is present in the map.
 */
package ai.syvatra.sdk.analytics

import ai.syvatra.sdk.Syvatra
import ai.syvatra.sdk.internal.Configuration
import ai.syvatra.sdk.internal.ValueMap
import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import util.SharedPrefsProvider
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * An extension of [ValueMap] which provides information on the current device (as well as user/session related
 * information).
 */
class AnalyticsContext(delegate: Map<String, Any?>) : ValueMap(delegate) {

    /**
     * Nested map for the "device" entry, with typed helpers for advertising and token fields.
     */
    class Device : ValueMap {
        constructor(initialCapacity: Int) : super(initialCapacity)
        constructor() : super()
        constructor(delegate: Map<String, Any?>) : super(delegate)

        /**
         * Overridden only to narrow the return type to Device, so calls such as putDeviceToken can
         * be chained.
         */
        override fun putValue(key: String, value: Any?): Device {
            super.putValue(key, value)
            return this
        }

        /**
         * The flag is always written, but the ID only when tracking is enabled and the ID is
         * non-empty; for example, an ID with adTrackingEnabled false leaves
         * DEVICE_ADVERTISING_ID_KEY unset.
         */
        fun putAdvertisingInfo(advertisingId: String?, adTrackingEnabled: Boolean) {
            if (adTrackingEnabled && !advertisingId.isNullOrEmpty()) {
                put(DEVICE_ADVERTISING_ID_KEY, advertisingId)
            }
            put(DEVICE_AD_TRACKING_ENABLED_KEY, adTrackingEnabled)
        }

        fun putDeviceToken(token: String?): Device = putValue(DEVICE_TOKEN_KEY, token)

        companion object {
            /** Key for the device's advertising identifier.  */
            const val DEVICE_ADVERTISING_ID_KEY = "advertisingId"

            /** Key for whether ad tracking is enabled on the device.  */
            const val DEVICE_AD_TRACKING_ENABLED_KEY = "adTrackingEnabled"

            /** Key for the device token.  */
            const val DEVICE_TOKEN_KEY = "token"
        }
    }

    /**
     * Reads the total memory of the device.
     *
     * @return The total memory in MB, or null if it could not be read
     */
    private fun getTotalMemory(context: Context): Int? {
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            (memoryInfo.totalMem / 1048576).toInt()
        } catch (e: Exception) {
            Syvatra.debug("Failed to get memory info: ${e.message}")
            null
        }
    }

    /**
     * Builds the user agent from the OS version, device and application package/version.
     */
    @Suppress("DEPRECATION")
    private fun buildUserAgent(context: Context): String {
        return try {
            val sdkInt = Build.VERSION.SDK_INT
            val packageInfo = if (sdkInt >= 33) {
                context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0L))
            } else {
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            val versionName = packageInfo.versionName ?: "unknown"
            val versionCode = if (sdkInt >= 28)
                packageInfo.longVersionCode.toString()
            else
                packageInfo.versionCode.toString()
            "SyvaTra-Android/1.0.0 (Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL}; App ${context.packageName}/$versionName.$versionCode)"
        } catch (e: Exception) {
            "SyvaTra-Android/1.0.0 (Android ${Build.VERSION.RELEASE})"
        }
    }

    /**
     * Fetches the IP address for this context on the IO dispatcher.
     *
     * @param context Application context
     * @param environment The configured environment
     */
    internal suspend fun fetchIPFromSyvaTraHost(context: Context, environment: Configuration.Environment) {
        // Switches to the IO dispatcher and suspends the caller until fetchIpAddress returns, with
        // this context passed as the target.
        withContext(Dispatchers.IO) {
            fetchIpAddress(context, environment, this@AnalyticsContext)
        }
    }

    /**
     * Generate a unified ID from the IP address and the identifier secret key.
     * The generation runs on the IO dispatcher.
     *
     * @param context Application context
     * @param traitsCache Trait cache to use for storing the unified ID
     * @param environment The configured environment
     * @param secretKey The secret key configured for this source
     * @param attr The optional attribute to use
     */
    suspend fun generateUnifiedId(context: Context, traitsCache: Traits.Cache, environment: Configuration.Environment, secretKey: String?, attr: String? = null) {
        // The traits are read and cast before the key check, so a cache entry that is not a Traits
        // throws even when no secret key is set.
        val traits = traitsCache.get() as Traits
        if (secretKey.isNullOrEmpty()) {
            Syvatra.debug("No identifier secret key configured, skipping unified ID generation")
            return
        }
        
        // Try to get IP from context
        val ip = this.getString("ip")
        // Returns silently when no "ip" entry has been stored yet, so the caller must retry after
        // the IP lookup has filled it.
        if (ip.isNullOrEmpty()) {
            Syvatra.debug("IP not available yet, skipping unified ID generation")
            return
        }
        
        // Run unified ID generation on IO dispatcher
        withContext(Dispatchers.IO) {
            // Runs on the IO dispatcher, passing both the traits snapshot and the cache so
            // buildUnifiedId can store its result.
            buildUnifiedId(context, secretKey, ip, attr, this@AnalyticsContext, environment, traits, traitsCache)
        }
    }

    /**
     * Loads the advertising info on a background coroutine and inserts it into this analytics context.
     *
     * @param context A context instance.
     */
    fun attachAdvertisingId(context: Context) {
        // Check for the presence of the Ad ID library.
        if (SharedPrefsProvider.isOnClassPath(ADVERTISING_CLASSNAME)) {
            // Starts a detached coroutine and returns at once, so the advertising entries appear
            // some time later and are written from another thread while readers may be using the
            // map.
            CoroutineScope(Dispatchers.IO).launch {
                loadAdvertisingId(this@AnalyticsContext, context)
            }
        } else {
            Syvatra.debug("Not collecting advertising ID because $ADVERTISING_CLASSNAME was not found on the classpath.")
        }
    }

    /**
     * Writes "app" with name, version, namespace and build; a NameNotFoundException leaves "app"
     * out entirely, while other exceptions propagate.
     */
    fun putApp(context: Context) {
        try {
            val packageManager = context.packageManager
            val packageInfo = SharedPrefsProvider.getPackageInfo(context)
            val app = mutableMapOf<String, Any?>()
            // A null or empty label becomes "undefined" rather than being omitted.
            putUndefinedIfNull(
                app,
                "name",
                packageInfo.applicationInfo?.loadLabel(packageManager)
            )
            putUndefinedIfNull(app, "version", packageInfo.versionName)
            putUndefinedIfNull(app, "namespace", packageInfo.packageName)
            // API 28 and later use longVersionCode; older releases fall back to the int
            // versionCode.
            val build = if (Build.VERSION.SDK_INT >= 28)
                packageInfo.longVersionCode.toString()
            else
                packageInfo.versionCode.toString()
            app["build"] = build
            put("app", app)
        } catch (e: PackageManager.NameNotFoundException) {
            // Package info unavailable; app info is left out.
        }
    }

    /**
     * The id comes from the stored traits, so setTraits must already have run; otherwise traits()
     * yields null and id is written as null.
     */
    fun putDevice(collectDeviceID: Boolean) {
        val anonymousId: String?
        val device = Device()
        anonymousId = if (collectDeviceID) {
            ""
        } else {
            traits()?.anonymousId()
        }
        device.put("id", anonymousId)
        device.put("manufacturer", Build.MANUFACTURER)
        device.put("model", Build.MODEL)
        device.put("name", Build.DEVICE)
        device.put("type", "android")
        put("device", device)
    }

    /**
     * Version here is a fixed string and must be kept in step with the SDK release by hand.
     */
    fun putLibrary() {
        val library = mutableMapOf<String, Any?>()
        library["name"] = "syvatra-universal-sdk"
        library["version"] = "1.0.0" // 你的 SDK 版本
        put("library", library)
    }

    /**
     * Transport flags are written only when ACCESS_NETWORK_STATE is held; without it the map
     * contains only "carrier".
     */
    fun putNetwork(context: Context) {
        val network = mutableMapOf<String, Any?>()
        if (SharedPrefsProvider.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            val connectivityManager =
                SharedPrefsProvider.getSystemService<ConnectivityManager>(
                    context,
                    Context.CONNECTIVITY_SERVICE
                )

            var wifi = false
            var cellular = false
            var bluetooth = false

            // API 23 and later inspect the single active network, so at most its transports are
            // reported.
            if (Build.VERSION.SDK_INT >= 23) {
                val activeNetwork = connectivityManager.activeNetwork
                if (activeNetwork != null) {
                    val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                    wifi = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
                    cellular =
                        capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ?: false
                    bluetooth =
                        capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) ?: false
                }
            } else {
                // 兼容旧 API
                val wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                wifi = wifiInfo?.isConnected ?: false
                
                val bluetoothInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH)
                bluetooth = bluetoothInfo?.isConnected ?: false
                
                val mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                cellular = mobileInfo?.isConnected ?: false
            }

            network["wifi"] = wifi
            network["cellular"] = cellular
            network["bluetooth"] = bluetooth
        }

        // 获取运营商信息
        val telephonyManager =
            SharedPrefsProvider.getSystemService<TelephonyManager>(
                context,
                Context.TELEPHONY_SERVICE
            )
        val carrierName = telephonyManager.networkOperatorName
        network["carrier"] = carrierName

        put("network", network)
    }

    fun putOs() {
        val os = mutableMapOf<String, Any?>()
        os["name"] = "Android"
        os["version"] = Build.VERSION.RELEASE
        put("os", os)
    }

    fun putScreen(context: Context) {
        val screen = mutableMapOf<String, Any?>()
        // Density is the display scale factor, while height and width are in pixels, not dp.
        val displayMetrics = context.resources.displayMetrics
        screen["density"] = displayMetrics.density
        screen["height"] = displayMetrics.heightPixels
        screen["width"] = displayMetrics.widthPixels
        put("screen", screen)
    }

    fun putSession() {
        // 生成一个新的会话 ID
        val sessionId = UUID.randomUUID().toString()
        // The start time is the current moment, formatted by SharedPrefsProvider.toISO8601String.
        val startedAt = SharedPrefsProvider.toISO8601String(Date(System.currentTimeMillis()))

        // 构建 session 映射
        put(
            "session",
            mapOf(
                "id" to sessionId,
                "startedAt" to startedAt,
            )
        )
    }

    fun putChannel(context: Context) {
        // Devices with the leanback feature are televisions.
        val channel = if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)){
            "television"
        }else{
            "mobile"
        }
        put("channel", channel)
    }

    /**
     * Returns the "traits" entry as a Traits via getValueMap, or null when it is absent.
     */
    fun traits(): Traits? = getValueMap("traits", Traits::class.java)


    fun setTraits(traits: Traits) {
        // Stores the result of unmodifiableCopy; to change the stored traits, call setTraits
        // again.
        put("traits", traits.unmodifiableCopy())
    }

    companion object {
        internal const val ADVERTISING_CLASSNAME = "com.google.android.gms.ads.identifier.AdvertisingIdClient"

        /**
         * Null and empty input are treated alike; for example, an empty timezone id is stored as
         * "undefined".
         */
        fun putUndefinedIfNull(target: MutableMap<String, Any?>, key: String, sequence: CharSequence?) {
            if (sequence.isNullOrEmpty()) {
                target[key] = "undefined"
            } else {
                target[key] = sequence
            }
        }
        /**
         * The companion is the lock, so concurrent create calls run one at a time. The step order
         * matters: setTraits before putDevice, and a ConcurrentHashMap backing so later background
         * writers can add entries safely.
         */
        @Synchronized
        fun create(
            context: Context,
            traits: Traits,
            collectDeviceID: Boolean,
        ): AnalyticsContext {
            val analyticsContext = AnalyticsContext(ConcurrentHashMap())
            analyticsContext.putApp(context)
            analyticsContext.setTraits(traits)
            analyticsContext.putDevice(collectDeviceID)
            analyticsContext.putLibrary()
            // Built as language-country; en with US gives "en-US", while a locale with no country
            // gives "en-".
            analyticsContext.put(
                "locale",
                Locale.getDefault().language + "-" + Locale.getDefault().country
            )
            analyticsContext.putNetwork(context)
            analyticsContext.putOs()
            analyticsContext.putScreen(context)
            analyticsContext.putSession()
            analyticsContext.putChannel(context)
            // Taken from the http.agent system property and stored as "undefined" when it is
            // unset.
            putUndefinedIfNull(
                analyticsContext,
                "userAgent",
                System.getProperty("http.agent")
            )
            putUndefinedIfNull(
                analyticsContext,
                "timezone",
                TimeZone.getDefault().id
            )
            return analyticsContext
        }
    }
}
