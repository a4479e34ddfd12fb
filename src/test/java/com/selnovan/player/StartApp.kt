/*
 * The rule launches MainActivity before the method body runs, so the stubs start while the app is
 * already up; the clock advance and idle wait then let it settle before anything is read.
 */
package com.selnovan.player

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.IptvProvider
import stubs.MakerServer
import stubs.PlaybackDevice
import stubs.SambaShare
import stubs.StandInNet
import java.io.File

/**
 * The start command (README, "Start"): not part of the test run. Prints the screen's texts; started with
 * -Drobolectric.graphicsMode=NATIVE, it also draws the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        MakerServer.start()
        StandInNet.install()
        PlaybackDevice.install()
        println("IPTV provider stand-in: ${IptvProvider.start()} (${IptvProvider.USER}/${IptvProvider.PASS})")
        println("SMB share stand-in: 127.0.0.1:${SambaShare.start()}/${SambaShare.SHARE} (${SambaShare.USER}/${SambaShare.PASSWORD} or guest)")
        rule.mainClock.advanceTimeBy(2_000)
        rule.waitForIdle()
        // Reads the unmerged tree so each text node prints on its own rather than folded into a
        // merged parent; flatMap because one node can carry several strings.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.forEach { println("  " + it.text) }
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") return
        val decor = rule.activity.window.decorView
        // The decor view fills the window: 1280×720 px, since mdpi makes one dp one pixel.
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        // The path is relative to the working directory, and target must already exist. PNG is
        // lossless, so the quality of 100 is ignored.
        File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Drawn to target/screen.png")
    }
}
