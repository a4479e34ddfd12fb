/*
 * Settings tests that run MainActivity with a profile Ann and, unless tv is false, the
 * IptvProvider server as provider p1. The tests move as a remote would: section() focuses a
 * sidebar entry, tap() clicks the first matching text, and settle() polls while letting 500 ms of
 * main-looper time pass on each try. Persistence is checked by building a fresh AppController on
 * the same application and reading its config. The cloud tests sign in and sync, then use otherTv
 * to start a second controller holding only the sync settings and check what it receives.
 */
package com.selnovan.player

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import com.selnovan.engine.AppConfig
import com.selnovan.engine.BufferMode
import com.selnovan.engine.DecoderMode
import com.selnovan.engine.ProviderConfig
import com.selnovan.engine.ProviderType
import com.selnovan.engine.SyncSettings
import com.selnovan.player.ui.SelnovanRoot
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.IptvProvider
import stubs.MakerServer
import stubs.StandInNet

/** Settings behind the gate: its sections, the adult PIN, blocked items, logins, cloud sync, updates, speed test, screensaver. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class SettingsTest {
    /**
     * Launches MainActivity for each test; behindGate and the text helpers work through this rule.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** A profile "Ann" and, with [tv], the IPTV stand-in as a provider; opens Settings. */
    private fun settings(tv: Boolean = true): AppController = rule.behindGate {
        updateConfig { it.copy(welcomed = true) }
        addProfile("Ann")
        // account("p1") and keys such as p1:101 rely on the fixed id p1.
        if (tv) updateConfig {
            it.withProvider(ProviderConfig("p1", "Demo TV", ProviderType.XTREAM, IptvProvider.start(), IptvProvider.USER, IptvProvider.PASS))
        }
    }.also { c ->
        rule.runOnUiThread { c.tab = Tab.SETTINGS }
        // The first channel sync shows its overlay until the lists are ready.
        if (tv) settle { c.catalogState is CatalogState.Ready && c.sync == null }
    }

    /** Lets [ms] of the main looper's time pass. */
    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * onFirst fails when nothing matches. Scrolling is tried and its failure ignored, for nodes
     * outside a scrolling list.
     */
    private fun tap(t: String, exact: Boolean = false) =
        rule.onAllNodesWithText(t, substring = !exact).onFirst().apply { runCatching { performScrollTo() } }.performClick()

    /** Moves focus to a sidebar entry, as the remote does: focus selects the section. */
    private fun section(label: String) =
        rule.onAllNodes(hasAnyChild(hasText(label)) and SemanticsMatcher.keyIsDefined(SemanticsActions.RequestFocus))
            .onFirst().performSemanticsAction(SemanticsActions.RequestFocus)

    @Test fun aSettingChangedInEachSectionIsKeptAfterANewStart() {
        val ctrl = settings()
        // Turns the 24-hour clock off; it is on by default, as the restore test shows.
        tap("24-hour clock")
        section("Playback")
        tap("Decoder")
        // The dialog shows its title and its line, not the row's key.
        rule.text("Changing this restarts the player").assertExists()
        // Chooses Software in the Decoder dialog.
        tap("Software")
        tap("Buffer")
        tap("Stable")
        section("Live TV")
        tap("Refresh automatically")
        tap("Every 6 hours")
        section("Sources")
        tap("Internet radio")
        rule.waitForIdle()
        // A new controller on the same app reads the stored config, so this checks what was saved
        // rather than what is held in memory.
        val again = AppController(ctrl.app, "").config
        // The values in the order they were tapped: clock off, Software decoder, Stable buffer,
        // 6-hour refresh, radio on.
        assertEquals(listOf(false, DecoderMode.SOFTWARE, BufferMode.STABLE, 6, true),
            listOf(again.clock24, again.decoder, again.bufferMode, again.refreshHours, again.radio))
    }

    @Test fun theAdultPinShowsHiddenAdultChannelsAndIsChangedButNotToTheDefault() {
        val ctrl = settings()
        // The count of visible channels before the PIN, while adult ones are hidden.
        val hidden = ctrl.visibleCount { true }
        section("Live TV")
        tap("Hide adult channels")
        rule.text("Adult channels are locked").assertExists()
        // 7878 unlocks adult channels, after which the app offers to choose a PIN of one's own.
        rule.pin("7878")
        tap("Yes, choose my own PIN")
        rule.pin("7878")
        // Choosing 7878 itself as the new PIN is refused.
        rule.text("Choose a different PIN than the default.").assertExists()
        rule.pin("2468")
        rule.pin("2469")
        // When the second entry differs, the pair starts over.
        rule.text("The two PINs were different. Start again.").assertExists()
        rule.pin("2468")
        rule.pin("2468")
        // Once unlocked, more channels are visible than before.
        assertTrue(ctrl.visibleCount { true } > hidden)
        // The new PIN works and 7878 no longer does.
        assertTrue(ctrl.config.checkAdultPin("2468") && !ctrl.config.checkAdultPin("7878"))
    }

    @Test fun aBlockedChannelIsUnblockedFromTheList() {
        val ctrl = settings()
        val ch = (ctrl.catalogState as CatalogState.Ready).catalog.channels.first()
        // Blocked in code on the UI thread, so only the unblock goes through the screen.
        rule.runOnUiThread { ctrl.blockChannel(ch) }
        section("Live TV")
        tap("Blocked items")
        // exact, so a channel whose name contains another channel's name is not picked.
        tap(ch.name, exact = true)
        rule.text("Nothing is blocked.").assertExists()
        // Tapping the entry unblocks the channel for the profile.
        assertTrue(ctrl.profile!!.blocks.blockedChannels.isEmpty())
    }

    @Test fun aSecondLoginIsAddedToAProviderAndUsed() {
        val ctrl = settings()
        // Waits until the provider's account data has loaded.
        waitFor { ctrl.account("p1") }
        section("Sources")
        tap("Demo TV")
        tap("Logins for other TVs")
        tap("Add another login")
        // typeInto fills editable fields by position: 0 is the name, 1 the user and 2 the
        // password.
        listOf("Bedroom", "den", "den-pass").forEachIndexed { i, s -> typeInto(i, s) }
        tap("Save", exact = true)
        tap("Demo TV")
        tap("Logins for other TVs")
        tap("Use \"Bedroom\" on this TV")
        // The provider's stand-in answers that login with its own account: one connection.
        waitFor { ctrl.account("p1")?.takeIf { it.maxConnections == 1 } }
        // Using the second login makes it the provider's username.
        assertEquals("den", ctrl.config.providers.single().username)
    }

    @Test fun restoreDefaultsKeepsSourcesProfilesAndTheAdultPin() {
        val ctrl = settings()
        rule.runOnUiThread {
            // Non-default values for the restore to reset, plus languages, which must survive it.
            ctrl.updateConfig { it.copy(clock24 = false, decoder = DecoderMode.SOFTWARE, languages = setOf("de")) }
            ctrl.setAdultPin("2468")
        }
        // A snapshot taken before the restore, to compare the fields that must be kept.
        val before = ctrl.config
        section("About")
        tap("Restore default settings")
        tap("Yes, restore defaults")
        val c = ctrl.config
        // The clock and decoder are back at their defaults.
        assertEquals(listOf(true, DecoderMode.HARDWARE), listOf(c.clock24, c.decoder))
        assertEquals(listOf(before.providers, before.profiles, before.languages, before.installId, before.adultPinHash),
            listOf(c.providers, c.profiles, c.languages, c.installId, c.adultPinHash))
    }

    @Test fun checkForUpdatesInAboutShowsTheNewVersionAndAForcedOneHasNoLater() {
        val server = MakerServer.start()
        // Built with the maker's server and entered directly, since the invite gate would stop a
        // normal start.
        val ctrl = AppController(rule.activity.application as SelnovanApp, server)
        rule.runOnUiThread {
            ctrl.updateConfig { it.copy(welcomed = true) }
            ctrl.enterProfile(ctrl.addProfile("Ann"))
            ctrl.tab = Tab.SETTINGS
            rule.activity.setContent { SelnovanRoot(ctrl) }
        }
        section("About")
        tap("Check for updates")
        rule.waitUntil(10_000) { shows("Selnovan 2.0") }
        rule.text("Faster channel search.").assertExists()
        // Later closes the optional offer.
        tap("Later", exact = true)
        forced(server, true)
        // finally turns the forced flag off again even if an assert fails.
        try {
            tap("Check for updates")
            rule.waitUntil(10_000) { shows("This version is required") }
            // A forced update offers no Later.
            rule.text("Later", exact = true).assertDoesNotExist()
        } finally {
            forced(server, false)
        }
    }

    @Test fun googleDriveSignsInWithTheDeviceCodeAndASecondTvReceivesTheProfile() {
        StandInNet.install()
        val ctrl = settings()
        section("Sync")
        tap("Google Drive", exact = true)
        // Polls until the sign-in state gives the device-code login.
        val login = waitFor { (ctrl.cloudUi as? AppController.CloudUi.SigningIn)?.login }
        rule.text(login.userCode).assertExists()
        // The code is approved as a user would do it on the device page.
        post("https://www.google.com/device", "user_code=${login.userCode}")
        // After sign-in, the app asks whether logins are synced too.
        settle { ctrl.cloudUi == AppController.CloudUi.AskLogins }
        tap("Yes, with a passphrase")
        rule.type("tulip")
        tap("OK", exact = true)
        // The first sync is done once lastSyncMs is no longer 0.
        settle { ctrl.config.sync?.lastSyncMs != 0L }
        // A favourite key in the p1:101 form is the change the next sync sends.
        rule.runOnUiThread { ctrl.updateProfile { it.copy(favorites = setOf("p1:101")) } }
        syncNow(ctrl)
        // Another TV on the same drive: a wrong passphrase is reported, the right one brings profile and login.
        val tv2 = otherTv(ctrl.config.sync!!.copy(passphrase = "lily", lastSyncMs = 0))
        assertEquals("That passphrase does not match the one used on your other TV.", tv2.cloudMessage)
        rule.runOnUiThread { tv2.setCloudPassphrase("tulip") }
        settle { tv2.config.profiles.isNotEmpty() }
        val p = tv2.config.providers.single()
        // The favourite arrives under tv2's own provider id: if p.id were x, the key would be
        // x:101.
        assertEquals(listOf("Ann", setOf("${p.id}:101"), IptvProvider.USER),
            listOf(tv2.config.profiles.single().name, tv2.config.profiles.single().favorites, p.username))
    }

    @Test fun dropboxExchangesTheCodeAndSyncNowRoundTrips() {
        StandInNet.install()
        val ctrl = settings()
        section("Sync")
        tap("Dropbox", exact = true)
        // Polls until the Dropbox step gives the URL that its QR code opens.
        val url = waitFor { (ctrl.cloudUi as? AppController.CloudUi.DropboxCode)?.url }
        // The user allows the app on the page the QR code opens; Dropbox shows the code.
        rule.type(post(url, ""))
        tap("Finish", exact = true)
        settle { ctrl.cloudUi == AppController.CloudUi.AskLogins }
        // Logins are synced without a passphrase.
        tap("Yes, without a passphrase")
        settle { ctrl.config.sync?.lastSyncMs != 0L }
        rule.text("Dropbox - connected").assertExists()
        rule.runOnUiThread { ctrl.updateProfile { it.copy(name = "Annie") } }
        syncNow(ctrl)
        // The second TV gets the same settings, with lastSyncMs set to 0.
        val tv2 = otherTv(ctrl.config.sync!!.copy(lastSyncMs = 0))
        settle { tv2.config.profiles.isNotEmpty() }
        assertEquals(listOf("Annie", IptvProvider.USER), listOf(tv2.config.profiles.single().name, tv2.config.providers.single().username))
    }

    @Test fun theSpeedTestInAboutShowsAResult() {
        StandInNet.install()
        settings(tv = false)
        section("About")
        tap("Speed test", exact = true)
        // Allows up to 30 s of real time for the result to appear.
        rule.waitUntil(30_000) { shows("Response time") }
        rule.text("Mbps").assertExists()
    }

    @Test fun afterTheIdleMinutesTheScreensaverShowsTheStandInPicturesAndTheClockUntilAKey() {
        StandInNet.install()
        val ctrl = settings(tv = false)
        tap("Screensaver", exact = true)
        // Five idle minutes before the screensaver starts.
        tap("After 5 minutes of doing nothing")
        // System.currentTimeMillis is the real clock here, so the last input is set back rather than waited for.
        AppController::class.java.getDeclaredField("lastInputMs").apply { isAccessible = true }
            .setLong(ctrl, System.currentTimeMillis() - 5 * 60_000)
        // Each poll lets 20 s of looper time pass, until screensaver has pictures.
        val pictures = waitFor { pass(20_000); ctrl.screensaver }
        // Every picture must come from one of the two allowed URL prefixes.
        assertTrue(pictures.isNotEmpty() && pictures.all {
            it.url.startsWith("https://upload.wikimedia.org/") || it.url.startsWith("https://www.nasa.gov/wp-content/")
        })
        // Matches a node whose text is exactly two digits, a colon and two digits: "09:41"
        // matches, "9:41" does not.
        val clock = SemanticsMatcher("a clock") { n ->
            n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { Regex("\\d\\d:\\d\\d").matches(it) }
        }
        rule.onNode(clock).assertExists()
        // A picture's title shows once the program's own image loader has loaded it.
        waitFor { pass(500); true.takeIf { pictures.any { shows(it.title) } } }
        // What the activity does with a key while the screensaver shows.
        rule.runOnUiThread { assertTrue(ctrl.noteInput()) }
        // Once the key has gone through noteInput, which must return true, the clock is gone.
        rule.onNode(clock).assertDoesNotExist()
    }

    /** Another TV with nothing but [sync] settings, after one Sync now. */
    private fun otherTv(sync: SyncSettings) = AppController(rule.activity.application as SelnovanApp, "").also { tv ->
        rule.runOnUiThread { tv.updateConfig { AppConfig(sync = sync) }; tv.syncNow(true) }
        // Ends on a finished sync or on a cloud message, such as a passphrase mismatch.
        settle { tv.config.sync?.lastSyncMs != 0L || tv.cloudMessage != null }
    }

    /** Presses Sync now and waits for it to end; it sends the one changed profile. */
    private fun syncNow(ctrl: AppController) {
        // lastSyncMs before the press; the wait below needs a strictly later value.
        val last = ctrl.config.sync!!.lastSyncMs
        tap("Sync now")
        settle { ctrl.config.sync!!.lastSyncMs > last }
        // One changed profile sent, nothing received.
        assertEquals("Synced: 0 received, 1 sent", ctrl.message)
    }

    /**
     * waitFor needs a non-null value, so true stands for done.
     */
    private fun settle(done: () -> Boolean) = waitFor { pass(500); true.takeIf { done() } }

    /** Sends a form as a browser would; answers the page's text. */
    private fun post(url: String, form: String): String = (URL(url).openConnection() as HttpURLConnection).run {
        requestMethod = "POST"
        doOutput = true
        outputStream.use { it.write(form.toByteArray()) }
        // The answer body is read as UTF-8 text.
        inputStream.use { it.readBytes().decodeToString() }
    }

    private fun shows(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * server must end with a slash, because test/forced is appended directly; reading responseCode
     * sends the request.
     */
    private fun forced(server: String, on: Boolean) =
        (URL(server + "test/forced?on=$on").openConnection() as HttpURLConnection).run { requestMethod = "POST"; responseCode }

    @OptIn(ExperimentalTestApi::class)
    private fun typeInto(i: Int, s: String) {
        // The i-th editable field in tree order is clicked, given OK as the remote would, and then
        // typed into.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText))[i]
            .performClick().performKeyInput { pressKey(Key.DirectionCenter) }.performTextInput(s)
    }
}
