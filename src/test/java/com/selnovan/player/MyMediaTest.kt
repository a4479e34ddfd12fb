/*
 * Tests of the My Media tab, where a profile adds home-network sources: an SMB share from
 * SambaShare, and WebDAV, Jellyfin, Plex and UPnP servers reached through StandInNet. Before each
 * test the playback device and StandInNet are installed, and the address StandInNet gives is kept
 * in net without its scheme. Each adding test fills a form with shareForm and then runs tour. tour
 * checks folder navigation and Back, plays one video through the controller's player, and pages
 * through two pictures. Waits go through until, which steps the compose clock one frame per poll
 * because the screens' loads resume on it.
 */
package com.selnovan.player

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import com.selnovan.engine.KidsPreset
import com.selnovan.engine.LocalKind
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.PlaybackDevice
import stubs.SambaShare
import stubs.StandInHome
import stubs.StandInNet

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class MyMediaTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Host and port only; each test adds a scheme or a path as its form needs.
     */
    private lateinit var net: String

    @Before fun standIns() {
        PlaybackDevice.install()
        net = StandInNet.install().substringAfter("//")
    }

    /** Behind the gate with one profile, on the My Media tab. */
    private fun onMyMedia(): AppController {
        // The run starts with one profile and the welcome already done.
        val ctrl = rule.behindGate { updateConfig { it.copy(welcomed = true) }; addProfile("Me") }
        rule.text("MY MEDIA", exact = true).performClick()
        // The empty tab offers Add a device, which confirms the tab has opened.
        rule.text("Add a device", exact = true).assertExists()
        return ctrl
    }

    private fun shown(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** [waitFor] that lets the compose clock run too: the screens' loads resume on it. */
    private fun <T> until(value: () -> T?): T = waitFor { rule.mainClock.advanceTimeByFrame(); value() }

    /**
     * Turns the Boolean into a value or null, since until waits for a non-null value.
     */
    private fun seen(t: String) = until { if (shown(t)) true else null }

    /** Clicks [t] once it is on screen. */
    private fun click(t: String) = until { runCatching { rule.text(t).performClick() }.getOrNull() }

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /** Fills the share form's fields (address, then user and password) and presses Test and add. */
    private fun shareForm(address: String, user: String, pass: String) {
        // The address goes to the default field, and the user and password go to fields 2 and 3.
        rule.type(address)
        // Empty values leave their fields untouched, which is how a guest login is sent.
        if (user.isNotEmpty()) rule.type(user, 2)
        if (pass.isNotEmpty()) rule.type(pass, 3)
        rule.text("Test and add").performClick()
    }

    /** Into [videoFolder] and back up; its [video] plays; the first of [pictures] in [pictureFolder] opens, Right shows the second. */
    private fun tour(ctrl: AppController, videoFolder: String, video: String, pictureFolder: String, pictures: List<String>) {
        click(videoFolder)
        // While inside the folder, the breadcrumb line shows "  >  " followed by the folder's
        // name.
        seen("  >  $videoFolder")
        back()
        // Waits until the breadcrumb is gone, which proves Back left the folder.
        until { if (!shown("  >  $videoFolder")) true else null }
        click(videoFolder)
        click(video)
        // Clicking a video opens Screen.Watch; waitFor polls until the cast succeeds.
        val w = waitFor { ctrl.screen as? Screen.Watch }
        rule.waitForIdle()
        // The target at the screen's own index is the video that was clicked.
        val t = w.targets[w.index]
        // What WatchScreen does on opening, until that screen joins the build.
        rule.runOnUiThread { ctrl.playback.startWatch(t, ctrl.watchUrl(t)!!, w.startMs) }
        // The player's own timers run on the main looper's clock.
        waitFor { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); ctrl.playback.status as? PlayStatus.Playing }
        // Closes the watch screen before the pictures are opened.
        rule.runOnUiThread { ctrl.closeWatch() }

        click(pictureFolder)
        click(pictures[0])
        // The viewer's counter reads "1 / 2" for the first of two pictures.
        seen("1 / 2")
        // The image's content description names the file, so its presence shows that picture is on
        // screen.
        until { runCatching { rule.onNodeWithContentDescription(pictures[0], substring = true).assertExists() }.getOrNull() }
        // Right moves to the next picture.
        rule.onRoot().performKeyInput { pressKey(Key.DirectionRight) }
        seen("2 / 2")
        seen(pictures[1])
        until { runCatching { rule.onNodeWithContentDescription(pictures[1], substring = true).assertExists() }.getOrNull() }
        back()
        // Back from the viewer returns straight to Screen.Main.
        assertEquals(Screen.Main, ctrl.screen)
    }

    @Test fun smbShareFromTheWelcomeWithAPassword() {
        val port = SambaShare.start()
        // No setup here, so this is the first run, whose welcome screen offers the share option.
        val ctrl = rule.behindGate()
        rule.text("Windows PC or NAS shared folder").performClick()
        // An address of the form host:port/share, pointing at the share SambaShare serves.
        shareForm("127.0.0.1:$port/${SambaShare.SHARE}", SambaShare.USER, SambaShare.PASSWORD)
        // After adding from the welcome, the app opens Main on the Media tab.
        until { if (ctrl.screen == Screen.Main && ctrl.tab == Tab.MEDIA) true else null }
        // Exactly one source, of kind SMB, on the port started above.
        assertEquals(listOf(LocalKind.SMB to port), ctrl.config.localSources.map { it.kind to it.port })
        tour(ctrl, "Holiday", "clip.ts", "Holiday", listOf("picture 2.png", "picture.png"))
        click("Holiday")
        click("notes.txt")
        // A text file is refused with this message instead of being played.
        assertEquals("This kind of file cannot be played", ctrl.message)

        // A long press on the source's card opens its menu.
        rule.text("Windows / NAS share").performTouchInput { longClick() }
        rule.text("Remove this device").performClick()
        // With the only source removed, the empty tab offers to find shares again.
        until { if (ctrl.config.localSources.isEmpty() && shown("Find Windows PCs and NAS")) true else null }
    }

    @Test fun smbGuestIsLetInAndAWrongPasswordIsRefused() {
        val port = SambaShare.start()
        val ctrl = onMyMedia()
        rule.text("Windows PC or NAS shared folder").performClick()
        shareForm("127.0.0.1:$port/${SambaShare.SHARE}", SambaShare.USER, "wrong")
        // A wrong password is reported and nothing is saved.
        seen("refused the username or password")
        assertTrue(ctrl.config.localSources.isEmpty())
        back()
        rule.text("Windows PC or NAS shared folder").performClick()
        // An empty user and password add the share as guest.
        shareForm("127.0.0.1:$port/${SambaShare.SHARE}", "", "")
        click("Holiday")
        seen("clip.ts")
        // The host alone, as guest: its shares are listed.
        rule.text("Add a device", exact = true).performClick()
        rule.text("Windows PC or NAS shared folder").performClick()
        shareForm("127.0.0.1:$port", "", "")
        // With no share in the address, the host's shares are listed as folders.
        seen("[folder]  ${SambaShare.SHARE}")
    }

    @Test fun webDavFolderWithItsLogin() {
        val ctrl = onMyMedia()
        rule.text("NAS with WebDAV").performClick()
        // The WebDAV address is a full URL with a path, sent with the server's login.
        shareForm("http://$net/webdav/", StandInHome.DAV_USER, StandInHome.DAV_PASS)
        tour(ctrl, "Movies", "Night Train", "Pictures", listOf("Beach at dusk", "Garden"))
    }

    @Test fun jellyfinSignsInAndTakesTheServersName() {
        val ctrl = onMyMedia()
        rule.text("Jellyfin or Emby server").performClick()
        shareForm("$net/jellyfin", StandInHome.JELLYFIN_USER, StandInHome.JELLYFIN_PASS)
        // The source takes the name the server reports rather than its address.
        seen("Den Jellyfin")
        tour(ctrl, "Movies", "Night Train", "Pictures", listOf("Beach at dusk", "Garden"))
    }

    @Test fun plexIsLinkedWithACodeAndAServerIsChosen() {
        val ctrl = onMyMedia()
        rule.text("Plex", exact = true).performClick()
        // The code the TV shows under "type this code:".
        val code = until {
            // All texts on screen, in tree order.
            val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                .flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
            // The code is the text right after the one that holds "type this code"; "..." is not
            // taken as a code.
            texts.getOrNull(texts.indexOfFirst { "type this code" in it } + 1)?.takeIf { it != "..." }
        }
        // The user types the code at plex.tv/link.
        val link = URL("https://plex.tv/link").openConnection() as HttpURLConnection
        link.requestMethod = "POST"
        link.doOutput = true
        link.outputStream.use { it.write("code=$code".toByteArray()) }
        assertEquals(200, link.responseCode)
        // Each poll moves the compose clock one second, so the app's checks for the linked code
        // get to run.
        until { rule.mainClock.advanceTimeBy(1_000); if (shown("Pick your server")) true else null }
        // Kitchen TV is not offered in the server list.
        assertFalse(shown("Kitchen TV"))
        // Choosing this server adds it as the source the tour then walks.
        click("Living Room Plex")
        tour(ctrl, "Movies", "Night Train", "Pictures", listOf("Beach at dusk", "Garden"))
    }

    @Test fun upnpServerByItsAddress() {
        val ctrl = onMyMedia()
        rule.text("Media server (UPnP / DLNA)").performClick()
        // The bare host and port, with no scheme.
        rule.type(net)
        rule.text("Add", exact = true).performClick()
        seen("Living Room NAS")
        tour(ctrl, "Movies", "Night Train", "Pictures", listOf("Beach at dusk", "Garden"))
    }

    @Test fun aKidsProfileHasNoHomeNetwork() {
        // Only a kids profile exists in this run.
        rule.behindGate { updateConfig { it.copy(welcomed = true) }; addKidsProfile("Tom", 0, KidsPreset.values().first(), null, null, null) }
        rule.text("MY MEDIA", exact = true).performClick()
        // The tab shows this notice in place of the device list.
        rule.text("not available on a kids profile").assertExists()
        assertFalse(shown("Add a device"))
    }
}
