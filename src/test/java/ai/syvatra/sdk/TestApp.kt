package ai.syvatra.sdk

import ai.syvatra.sdk.internal.Configuration
import android.Manifest
import android.app.Application
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.StubServer
import util.SingletonHolder

/**
 * The app as the tests run it: the host's part, and the SDK pointed at the stub server.
 */
object TestApp {
    val stub: StubServer by lazy {
        StubServer().also { System.setProperty("ai.syvatra.sdk.API_URL", it.url) }
    }

    /** A new start of the process over the same app: no Syvatra yet, its permissions granted. */
    fun launch(): Application {
        stub
        SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(Syvatra, null)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        return app
    }

    fun setup(app: Application, identifyKey: String? = null): SyvatraSetupResult<String> =
        Syvatra.setup(app, Configuration.build {
            secretKey = "test-key"
            identifySecretKey = identifyKey
            enableIdentifier = identifyKey != null
        })

    fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(100)
        }
    }

    /** The first message at the stub that matches, running action before each look. */
    fun awaitMessage(action: () -> Unit = {}, matches: (JSONObject) -> Boolean): JSONObject {
        var found: JSONObject? = null
        await {
            action()
            found = stub.messages().firstOrNull(matches)
            found != null
        }
        return found!!
    }

    fun logged(message: String): Int = ShadowLog.getLogsForTag("Syvatra").count { it.msg == message }
}
