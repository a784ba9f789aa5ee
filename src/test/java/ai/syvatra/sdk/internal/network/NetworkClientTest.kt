/*
 * Checks NetworkClient against StubServer and checks that ApiError survives a Parcel. A GET to /ip
 * must come back gzip-encoded, and openResponseStream must decode it to the caller's address. A
 * POST to a plain http URL must be refused. TestApp.launch runs first so the stub server is
 * started and its URL is known.
 */
package ai.syvatra.sdk.internal.network

import ai.syvatra.sdk.TestApp
import android.net.Uri
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkClientTest {

    @Test
    fun getsOverHttpsOnlyAndDecodesGzipReplies() {
        val app = TestApp.launch()
        val connection = NetworkClient.getInstance(app).openGetConnection(Uri.parse(TestApp.stub.url + "/ip"))
        val reply = NetworkClient.openResponseStream(connection).use { it.readBytes().toString(Charsets.UTF_8) }
        assertEquals("gzip", connection.getHeaderField("Content-Encoding"))
        assertEquals("127.0.0.1", reply)

        assertThrows(IllegalArgumentException::class.java) {
            NetworkClient.getInstance(app).openPostConnection(Uri.parse("http://localhost/batch"), 0)
        }
    }

    @Test
    fun apiErrorSurvivesAParcel() {
        val error = ApiError.createWithHttpResponseCode(503, "unavailable")
        val parcel = Parcel.obtain()
        error.writeToParcel(parcel, 0)
        // The parcel is rewound to the start so that createFromParcel reads what writeToParcel
        // wrote.
        parcel.setDataPosition(0)
        assertEquals(error, ApiError.CREATOR.createFromParcel(parcel))
    }
}
