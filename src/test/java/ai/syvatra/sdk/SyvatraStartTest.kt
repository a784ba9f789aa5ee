/*
 * Checks how the SDK starts: from the manifest through androidx.startup, and with setup in code,
 * along with the errors for a missing key, a missing INTERNET permission and calls made too early.
 */
package ai.syvatra.sdk

import ai.syvatra.sdk.TestApp.awaitMessage
import ai.syvatra.sdk.internal.Configuration
import android.Manifest
import androidx.startup.AppInitializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyvatraStartTest {

    @Test
    fun startsFromTheManifestAtLaunch() {
        val app = TestApp.launch()
        // Starts the SDK the way androidx.startup does at launch.
        AppInitializer.getInstance(app).initializeComponent(SyvatraInitializer::class.java)
        // Waits until the setup log line has been written exactly once.
        TestApp.await { TestApp.logged("Setup Syvatra Universal SDK has done") == 1 }
        Syvatra.track(app, "Launched")
        val message = awaitMessage { it.optString("event") == "Launched" }
        val batch = TestApp.stub.batches.first { it.toString().contains(message.getString("messageId")) }
        // The batch carrying the message has the manifest's secret key in its info.
        assertEquals("example-secret-key", batch.getJSONObject("info").getString("secretKey"))
    }

    @Test
    fun startFailsWithoutTheKeyOrInternet() {
        val app = TestApp.launch()
        // Removes the secret key from the manifest metadata, so the initializer finds no key.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData.remove("ai.syvatra.sdk.SECRET_KEY")
        val noKey = assertThrows(IllegalArgumentException::class.java) { SyvatraInitializer().create(app) }
        assertTrue(noKey.message!!.contains("The Syvatra SDK was initialized incorrectly."))

        // Denies INTERNET, so getInstance fails even when a key is set.
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET)
        val noInternet = assertThrows(IllegalArgumentException::class.java) { Syvatra.getInstance(app) }
        assertEquals("INTERNET permission is required.", noInternet.message)
    }

    @Test
    fun setupInCodeNeedsASecretKeyBeforeAnyCall() {
        val app = TestApp.launch()
        // A call before any setup throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { Syvatra.track(app, "Too early") }
        // A configuration without a secret key gives an Error result, not an exception.
        assertEquals(
            SyvatraSetupResult.Error("Couldn't start SyvatraSDK without secretKey"),
            Syvatra.setup(app, Configuration.build { })
        )
        // A setup with a key gives Success holding that key.
        assertEquals(SyvatraSetupResult.Success("test-key"), TestApp.setup(app))
    }
}
