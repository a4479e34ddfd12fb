/*
 * Checks the update flow against the maker's server with no UI: an offer is found, the APK is
 * downloaded into the cache, and the installer is started.
 */
package com.selnovan.player

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.MakerServer
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class SelfUpdateTest {
    @Test fun findsTheUpdateAndDownloadsItWithAMatchingSha256() {
        val app = ApplicationProvider.getApplicationContext<SelnovanApp>()
        val ctrl = AppController(app, MakerServer.start())
        ctrl.checkForUpdate(true)
        val offer = waitFor { ctrl.updateUi as? AppController.UpdateUi.Available }
        // Robolectric's package manager is told that install requests are allowed.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        ctrl.startUpdate()
        waitFor { (ctrl.updateUi as? AppController.UpdateUi.Message)?.takeIf { it.text.startsWith("The installer is open") } }
        val apk = File(app.cacheDir, "updates/Selnovan-${offer.manifest.versionName}.apk").readBytes()
        // Lowercase hex, two digits per byte, to compare with the manifest's sha256.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        assertEquals(offer.manifest.sha256, sha)
        assertEquals("application/vnd.android.package-archive", shadowOf(app).nextStartedActivity.type)
    }
}
