package example

import ai.syvatra.sdk.Syvatra
import ai.syvatra.sdk.SyvatraInitializer
import ai.syvatra.sdk.analytics.Traits
import ai.syvatra.sdk.internal.Properties
import android.Manifest
import androidx.startup.AppInitializer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.StubServer

/**
 * The example app, run under Robolectric, its Android host: `mvn -q test -Dtest=ExampleApp`.
 * It does only the host's part and starts the SDK as androidx.startup does at launch, from the keys
 * in example/AndroidManifest.xml, then tracks, screens and identifies; the stub server prints each
 * message it takes.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    @Test
    fun run() {
        StubServer().use { stub ->
            System.setProperty("ai.syvatra.sdk.API_URL", stub.url)
            ShadowLog.stream = System.out
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
            AppInitializer.getInstance(app).initializeComponent(SyvatraInitializer::class.java)

            Syvatra.track(app, "Order Completed", Properties().apply {
                put("price", 12.5)
                put("currency", "EUR")
            })
            Syvatra.screen(app, "Home")
            Syvatra.identify(app, "user-1", Traits().apply { put("email", "user@example.com") })

            val deadline = System.currentTimeMillis() + 10_000
            while ((stub.messages().size < 3 || stub.identifierRequests.isEmpty()) && System.currentTimeMillis() < deadline) {
                Thread.sleep(100)
            }
            println("The stub server took ${stub.messages().size} messages and ${stub.identifierRequests.size} identifier request.")
        }
    }
}
