/*
 * Checks end to end that calls on Syvatra reach StubServer as uploaded batches. Each test first
 * calls TestApp.launch, which clears the Syvatra singleton and grants the network permissions, and
 * then TestApp.setup with the "test-key" secret. Messages are found by polling stub.messages()
 * through awaitMessage, which fails after ten seconds. A second launch and setup over the same app
 * acts as a process restart that keeps the app's files.
 */
package ai.syvatra.sdk

import ai.syvatra.sdk.TestApp.awaitMessage
import ai.syvatra.sdk.TestApp.stub
import ai.syvatra.sdk.analytics.AnalyticsContext
import ai.syvatra.sdk.analytics.Traits
import ai.syvatra.sdk.internal.Properties
import android.Manifest
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TrackTest {

    @Test
    fun trackReachesTheServerInABatch() {
        val app = TestApp.launch()
        TestApp.setup(app)
        Syvatra.track(app, "Order Completed", Properties().apply {
            put("price", 12.5)
            put("currency", "EUR")
        })
        val message = awaitMessage { it.optString("event") == "Order Completed" }
        assertEquals("track", message.getString("type"))
        assertEquals(12.5, message.getJSONObject("properties").getDouble("price"), 0.0)
        assertEquals("EUR", message.getJSONObject("properties").getString("currency"))
        // The batch is picked by finding this message's messageId in its JSON text, so the
        // secretKey check applies to the batch that carried this message.
        val batch = stub.batches.first { it.toString().contains(message.getString("messageId")) }
        assertEquals("test-key", batch.getJSONObject("info").getString("secretKey"))
    }

    @Test
    fun screenIsATrackNamedAfterTheScreen() {
        val app = TestApp.launch()
        TestApp.setup(app)
        Syvatra.screen(app, "Home", Properties().apply { put("tab", "news") })
        val message = awaitMessage { it.optString("event") == "Home" }
        assertEquals("track", message.getString("type"))
        assertEquals("news", message.getJSONObject("properties").getString("tab"))
    }

    @Test
    fun everyMessageCarriesTheDeviceContext() {
        val app = TestApp.launch()
        TestApp.setup(app)
        Syvatra.track(app, "Context")
        val message = awaitMessage { it.optString("event") == "Context" }
        val context = message.getJSONObject("context")
        for (key in listOf("locale", "os", "screen", "channel", "userAgent", "timezone", "library")) {
            assertTrue(key, context.has(key))
        }
        val application = context.getJSONObject("app")
        assertEquals("Syvatra Example", application.getString("name"))
        assertEquals("1.0", application.getString("version"))
        assertEquals("ai.syvatra.example", application.getString("namespace"))
        assertEquals("1", application.getString("build"))
        val device = context.getJSONObject("device")
        assertEquals("android", device.getString("type"))
        // The device id must equal the message's anonymousId, so both come from the same value.
        assertEquals(message.getString("anonymousId"), device.getString("id"))
        assertTrue(device.has("manufacturer") && device.has("model"))
        val network = context.getJSONObject("network")
        assertTrue(network.has("wifi") && network.has("cellular") && network.has("bluetooth") && network.has("carrier"))
        val startedAt = context.getJSONObject("session").getString("startedAt")
        // startedAt must be an ISO 8601 UTC time with three-digit milliseconds and a Z suffix.
        assertTrue(startedAt, startedAt.matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}Z""")))

        // After ACCESS_NETWORK_STATE is denied, a context built directly must keep only the
        // carrier entry and drop wifi, cellular and bluetooth.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        val withoutPermission = AnalyticsContext.create(app, Traits.create(), false)["network"] as Map<*, *>
        assertEquals(setOf("carrier"), withoutPermission.keys)
    }

    @Test
    fun advertisingIdComesWithTrackingAllowedOnly() {
        val app = TestApp.launch()
        TestApp.setup(app)
        // The test tracks again before each poll and accepts only a message whose device has
        // adTrackingEnabled, so copies sent before the advertising fields were added are skipped.
        val allowed = awaitMessage({ Syvatra.track(app, "Ads allowed") }) {
            it.optString("event") == "Ads allowed" && it.getJSONObject("context").getJSONObject("device").has("adTrackingEnabled")
        }.getJSONObject("context").getJSONObject("device")
        assertTrue(allowed.getBoolean("adTrackingEnabled"))
        // The client returns the same id on every call in this process, so it can be compared with
        // what the SDK sent.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), allowed.getString("advertisingId"))

        // limitAdTracking is a static shared by every test, so the finally block resets it for
        // later tests.
        AdvertisingIdClient.limitAdTracking = true
        try {
            // A relaunch clears the singleton, so the new setup reads the ad info again with
            // tracking limited.
            TestApp.launch()
            TestApp.setup(app)
            val limited = awaitMessage({ Syvatra.track(app, "Ads limited") }) {
                it.optString("event") == "Ads limited" && it.getJSONObject("context").getJSONObject("device").has("adTrackingEnabled")
            }.getJSONObject("context").getJSONObject("device")
            assertFalse(limited.getBoolean("adTrackingEnabled"))
            assertFalse(limited.has("advertisingId"))
        } finally {
            AdvertisingIdClient.limitAdTracking = false
        }
    }

    @Test
    fun refusedMessagesStayQueuedAcrossARestart() {
        val app = TestApp.launch()
        // While unavailable is set, the stub answers 503 to every request, so nothing is accepted.
        stub.unavailable = true
        try {
            TestApp.setup(app)
            Syvatra.track(app, "While down")
            // Both the IP request and the upload are refused.
            TestApp.await { TestApp.logged("The server answered 503") == 2 }
        } finally {
            stub.unavailable = false
        }
        // The restart leaves only the queue on disk to carry the refused message over.
        TestApp.launch()
        TestApp.setup(app)
        Syvatra.track(app, "Back up")
        val message = awaitMessage { it.optString("event") == "Back up" }
        val batch = stub.batches.first { it.toString().contains(message.getString("messageId")) }
        // The batch that carries "Back up" also holds "While down", which shows the refused
        // message stayed queued and was sent with the next upload.
        assertTrue(batch.toString().contains("While down"))
        // Exactly one copy must arrive, so the message is not uploaded twice.
        assertEquals(1, stub.messages().count { it.optString("event") == "While down" })
    }

    @Test
    fun messagesGoThroughMemoryWhenTheQueueFileCannotBeOpened() {
        val app = TestApp.launch()
        // A directory at the queue file's path stops the file from opening, and the message must
        // still arrive through the in-memory queue.
        File(app.filesDir, "syvatra-messages").mkdirs()
        TestApp.setup(app)
        Syvatra.track(app, "In memory")
        awaitMessage { it.optString("event") == "In memory" }
    }
}
