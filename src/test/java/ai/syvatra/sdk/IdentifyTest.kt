/*
 * Checks identify from end to end against the stub server, through Syvatra's public calls, under
 * Robolectric.
 */
package ai.syvatra.sdk

import ai.syvatra.sdk.TestApp.awaitMessage
import ai.syvatra.sdk.TestApp.stub
import ai.syvatra.sdk.analytics.Traits
import ai.syvatra.sdk.internal.Cartographer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdentifyTest {

    @Test
    fun identifiedTraitsGoWithEveryLaterMessageAndOutliveARestart() {
        val app = TestApp.launch()
        TestApp.setup(app)
        Syvatra.identify(app, "u1", Traits().apply { put("email", "a@b.c") })
        Syvatra.track(app, "After identify")
        // The identify message and the later track message must both carry the new userId and
        // email.
        val identify = awaitMessage { it.optString("type") == "identify" && it.getJSONObject("traits").optString("userId") == "u1" }
        val track = awaitMessage { it.optString("event") == "After identify" }
        for (traits in listOf(identify.getJSONObject("traits"), track.getJSONObject("context").getJSONObject("traits"))) {
            assertEquals("u1", traits.getString("userId"))
            assertEquals("a@b.c", traits.getString("email"))
        }
        // The track message's top-level userId comes from the identified traits.
        assertEquals("u1", track.getString("userId"))

        // A second launch and setup must give back the same anonymousId, userId and email.
        TestApp.launch()
        TestApp.setup(app)
        Syvatra.track(app, "After restart")
        val restarted = awaitMessage { it.optString("event") == "After restart" }
        assertEquals(track.getString("anonymousId"), restarted.getString("anonymousId"))
        assertEquals("u1", restarted.getString("userId"))
        assertEquals("a@b.c", restarted.getJSONObject("context").getJSONObject("traits").getString("email"))
    }

    @Test
    fun identifyKeySendsTheIdentifierAndKeepsTheUnifiedId() {
        val app = TestApp.launch()
        // An identify key makes identify send identifier requests.
        TestApp.setup(app, identifyKey = "identify-key")
        Syvatra.identify(app, "u2")
        // An empty userId with traits keeps the known user.
        Syvatra.identify(app, "", Traits().apply { put("plan", "pro") })
        // Both calls send external_id:u2, since the empty userId keeps u2, so two such requests
        // are awaited.
        TestApp.await { stub.identifierRequests.count { it.getString("attr") == "external_id:u2" } == 2 }
        Syvatra.identify(app, "u2", Traits().apply { put("email", "u2@b.c") })
        TestApp.await { stub.identifierRequests.any { it.getString("attr") == "email:u2@b.c" } }
        val request = stub.identifierRequests.first { it.getString("attr") == "email:u2@b.c" }
        assertEquals("identify-key", request.getString("key"))
        // The key is the identify key, and the IP is the one the stub server saw.
        assertEquals("127.0.0.1", request.getString("ip"))
        // The unified ID the stub answered must reach the context traits of a later message.
        awaitMessage({ Syvatra.track(app, "Unified") }) {
            it.optString("event") == "Unified" &&
                it.getJSONObject("context").getJSONObject("traits").optString("unifiedId") == request.getString("unifiedId")
        }

        Syvatra.identify(app, "u2", Traits().apply { put("phone", "555") })
        // A phone trait is sent as the attr mobile:555.
        TestApp.await { stub.identifierRequests.any { it.getString("attr") == "mobile:555" } }
    }

    @Test
    fun withoutAnIdentifyKeyNoIdentifierIsSent() {
        val app = TestApp.launch()
        TestApp.setup(app)
        Syvatra.identify(app, "u3")
        awaitMessage { it.optString("type") == "identify" && it.getJSONObject("traits").optString("userId") == "u3" }
        // Gives a request that should not be sent time to arrive before asserting that none was.
        Thread.sleep(500)
        assertTrue(stub.identifierRequests.none { it.getString("attr") == "external_id:u3" })

        // An empty userId with null traits is rejected.
        assertThrows(IllegalArgumentException::class.java) { Syvatra.identify(app, "", null) }
    }

    @Test
    fun deletedTraitsAreGone() {
        // Uses its own tag, so other tests' cached traits are untouched.
        val cache = Traits.Cache(TestApp.launch(), Cartographer(), "deleted")
        cache.set(Traits.create())
        cache.delete()
        assertNull(cache.get())
    }
}
