/*
 * UI tests that drive MainActivity on a 1280x720 landscape screen against the Xtream-style server
 * that IptvProvider.start() gives each test instance. The helpers build state in layers: setup
 * fills and sends the provider form, withAccount adds the provider in code and waits until the
 * first sync has ended with a Ready catalog, and focusBbcOne then opens the UK group with one tile
 * focused. Waits go through runFor, which also moves the main looper's clock, or through the
 * compose clock, because sync and playback run on both. The tests check grouping, refused logins,
 * preview and zapping, now/next, channel menus, search and Continue watching.
 */
package com.selnovan.player

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import com.selnovan.engine.ProviderConfig
import com.selnovan.engine.ProviderType
import com.selnovan.engine.SortedChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.IptvProvider
import stubs.PlaybackDevice
import java.util.concurrent.TimeUnit

/**
 * The key-input helpers are experimental Compose test APIs, so the class opts in. The qualifiers
 * fix a 1280dp by 720dp landscape mdpi screen, so layouts and texts match the asserts.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class LiveTvTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * JUnit makes a new instance for each test, so this runs once per test. The returned base
     * address serves both as the Xtream host and as the start of the M3U link.
     */
    private val base = IptvProvider.start()

    /** [waitFor] with the main looper's clock moving on, as the sync overlay's and the player's timers need. */
    private fun <T> runFor(value: () -> T?): T = waitFor { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); value() }

    /**
     * Counts nodes rather than asserting, so it returns false instead of failing when nothing
     * matches and can serve as a poll condition. Substring matching finds the text inside longer
     * lines.
     */
    private fun shown(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * A tile is a node that has a direct child whose text is exactly name and whose parent can
     * scroll, so a heading or a menu line with the same text does not match.
     */
    private fun isTile(name: String) = hasAnyChild(hasText(name)) and hasParent(hasScrollAction())

    /** The tile or card in a list that shows [name]. */
    private fun tile(name: String) = rule.onNode(isTile(name))

    /**
     * Sent to the root, the key goes to whatever holds focus at the time, as a press on the remote
     * would.
     */
    private fun press(key: Key) = rule.onRoot().performKeyInput { pressKey(key) }

    /** Setup's form on the first run, sent with Test & save; [fields] fill the fields from the second on. */
    private fun setup(playlist: Boolean, vararg fields: String): AppController {
        val ctrl = rule.behindGate { updateConfig { it.copy(welcomed = true) } }
        if (playlist) rule.text("Playlist link").performClick()
        // The value at position i goes to field i + 1. The three values of an Xtream login fill
        // fields 1, 2 and 3, and a playlist link fills field 1 alone.
        fields.forEachIndexed { i, s -> rule.type(s, i + 1) }
        // Scrolled to first, because the button can sit below the visible part of the form.
        rule.text("Test & save").performScrollTo().performClick()
        return ctrl
    }

    /** Waits out the first sync, then checks the Live TV tab's country and type groups. */
    private fun seeCountriesAndTypes(ctrl: AppController) {
        // runFor returns once the sync reports a summary, so the next line checks a finished
        // count.
        runFor { ctrl.sync?.summary }
        // Both ways of adding the account must give these same totals.
        rule.text("19 channels in 8 categories are ready").assertExists()
        // takeIf yields the screen only after sync is back to null, that is, once the overlay has
        // closed. Until then runFor keeps polling.
        runFor { ctrl.screen.takeIf { ctrl.sync == null } }
        // exact stops the tab label from matching longer texts that contain it.
        rule.text("LIVE TV", exact = true).performClick()
        listOf("United Kingdom", "Germany", "France", "United States").forEach { rule.text(it, exact = true).assertExists() }
        // Countries show by default, and Types switches the grouping.
        rule.text("Types", exact = true).performClick()
        listOf("Sports", "News", "Kids").forEach { rule.text(it, exact = true).assertExists() }
    }

    /** Behind the gate with the stand-in's account, its channels loaded and the first sync over, on [tab]. */
    private fun withAccount(tab: Tab): AppController {
        val ctrl = rule.behindGate {
            addProviderAndContinue(ProviderConfig(AppController.newId("provider"), "Demo", ProviderType.XTREAM,
                host = base, username = IptvProvider.USER, password = IptvProvider.PASS), "Me")
        }
        // The catalog must be Ready as well as the sync gone, since later steps read the catalog's
        // channels.
        runFor { ctrl.screen.takeIf { ctrl.sync == null && ctrl.catalogState is CatalogState.Ready } }
        // tab is written on the UI thread, where the composition reads it.
        rule.runOnUiThread { ctrl.tab = tab }
        return ctrl
    }

    /** On Live TV: the UK group, with BBC One focused. */
    private fun focusBbcOne(): AppController {
        val ctrl = withAccount(Tab.LIVE)
        rule.text("United Kingdom", exact = true).performClick()
        // Focus is requested directly rather than reached by walking with keys.
        tile("BBC One").performSemanticsAction(SemanticsActions.RequestFocus)
        // Lets the recomposition and any work started by the focus run before the test goes on.
        rule.waitForIdle()
        return ctrl
    }

    @Test fun testAndSaveAddsTheAccountAndItsChannelsAreSortedIntoCountriesAndTypes() {
        seeCountriesAndTypes(setup(false, base, IptvProvider.USER, IptvProvider.PASS))
    }

    @Test fun aWrongPasswordIsRefusedWithTheProvidersMessage() {
        val ctrl = setup(false, base, IptvProvider.USER, "wrong")
        rule.waitUntil(10_000) { shown("The provider rejected the username or password.") }
        assertTrue(ctrl.config.providers.isEmpty())
    }

    @Test fun anM3uLinkLoadsTheSameChannels() {
        // Built from the same host and login, so the playlist must give the same 19 channels in 8
        // categories.
        seeCountriesAndTypes(setup(true, "$base/get.php?username=${IptvProvider.USER}&password=${IptvProvider.PASS}&type=m3u_plus&output=ts"))
    }

    /**
     * The device is installed before any preview or player starts.
     */
    @Test fun focusingAChannelStartsThePreviewAndOkOpensThePlayerWhichZapsWithUpAndDown() {
        PlaybackDevice.install()
        val ctrl = focusBbcOne()
        fun plays(ch: SortedChannel) {
            rule.waitForIdle()
            // Two seconds pass on the compose clock, then runFor polls until ch is both the
            // current channel and Playing.
            rule.mainClock.advanceTimeBy(2_000)
            runFor { ch.takeIf { ctrl.playback.current == it && ctrl.playback.status == PlayStatus.Playing } }
        }
        plays((ctrl.catalogState as CatalogState.Ready).catalog.channels.single { it.name == "BBC One" })
        // DirectionCenter is the remote's OK; on a focused channel it opens the full player.
        tile("BBC One").performKeyInput { pressKey(Key.DirectionCenter) }
        val s = ctrl.screen as Screen.Player
        // The counter is 1-based: index 2 in a list of 5 channels shows "3 of 5".
        rule.text("${s.index + 1} of ${s.channels.size}").assertExists()
        press(Key.DirectionDown)
        // Down plays the next channel and wraps at the end: with 5 channels, index 4 goes to 0.
        plays(s.channels[(s.index + 1) % s.channels.size])
        press(Key.DirectionUp); press(Key.DirectionUp)
        // Up twice from the channel after index lands on the one before it. Adding the size keeps
        // the sum positive, so index 0 of 5 gives (0 + 5 - 1) % 5 = 4.
        plays(s.channels[(s.index + s.channels.size - 1) % s.channels.size])
        // Left opens the channel panel on the playing channel, Left again its groups; from the chips, Left goes back to the group.
        fun focused() = rule.mainClock.advanceTimeBy(50).let { rule.onAllNodes(isFocused() and hasParent(hasScrollAction()))
            .fetchSemanticsNodes().singleOrNull()?.children?.firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.Text) }?.first()?.text }
        press(Key.DirectionLeft)
        // focused() moves the compose clock 50 ms and returns the first text of the one focused
        // item whose parent scrolls. It gives null when none or several are focused, so runFor
        // polls until one name is found.
        val playing = runFor { focused() }
        press(Key.DirectionLeft)
        // Waiting for a name other than the playing channel shows that focus has moved to the
        // group list.
        val group = runFor { focused()?.takeIf { it != playing } }
        press(Key.DirectionRight)
        runFor { focused()?.takeIf { it != group } }
        press(Key.DirectionLeft)
        // Left from the chips must return focus to the same group that was left earlier.
        runFor { focused()?.takeIf { it == group } }
    }

    @Test fun theNowNextLineShowsTheProvidersProgramme() {
        focusBbcOne()
        // One second passes on the compose clock before the now/next line is awaited.
        rule.mainClock.advanceTimeBy(1_000)
        rule.waitUntil(10_000) { shown("NOW") }
        // Any one of these four titles passes, rather than a single fixed title.
        assertTrue(listOf("Breakfast", "Homes Under the Hammer", "BBC News at One", "Doctors").any { shown(it) })
        rule.text("NEXT", exact = true).assertExists()
    }

    @Test fun aChannelIsFavouredAndBlockedFromItsMenu() {
        val ctrl = focusBbcOne()
        val bbc = (ctrl.catalogState as CatalogState.Ready).catalog.channels.single { it.name == "BBC One" }
        // A long press opens the channel's menu.
        tile("BBC One").performTouchInput { longClick() }
        rule.text("Add channel to favorites").performClick()
        // favorites holds keys, so the check goes through key(bbc) rather than the channel object.
        assertTrue(key(bbc) in ctrl.profile!!.favorites)
        rule.text("Favorites", exact = true).performClick()
        rule.mainClock.advanceTimeBy(500) // the closed menu gives focus back to its tile first
        // Right from the My channels group must land on BBC One, the channel just favoured.
        tile("My channels").performSemanticsAction(SemanticsActions.RequestFocus)
        press(Key.DirectionRight)
        tile("BBC One").assertIsFocused()
        tile("BBC One").performTouchInput { longClick() }
        rule.text("Block this channel").performClick()
        rule.text("Blocked channel \"BBC One\"").assertExists()
        // onAllNodes with a count of zero shows the blocked tile is gone from every list; a
        // single-node assert would fail here instead.
        assertEquals(0, rule.onAllNodes(isTile("BBC One")).fetchSemanticsNodes().size)
    }

    @Test fun searchFindsAChannelAndAMovieByTwoLettersAndOkPlaysOrOpensThem() {
        val ctrl = withAccount(Tab.SEARCH)
        // Two presses on the on-screen B key make the query BB.
        rule.text("B", exact = true).performClick(); rule.text("B", exact = true).performClick()
        tile("BBC One").performClick()
        // Clicking a channel result opens the player straight away on that channel.
        with(ctrl.screen as Screen.Player) { assertEquals("BBC One", channels[index].name) }
        rule.runOnUiThread { ctrl.closePlayer() }
        rule.text("Clear", exact = true).performClick()
        rule.text("D", exact = true).performClick(); rule.text("U", exact = true).performClick()
        // The movies section header carries its count: one match for DU.
        rule.text("MOVIES   1").assertExists()
        tile("Dune: Part Two").performClick()
        // A movie result opens its detail rather than playback.
        assertEquals("Dune: Part Two", ctrl.vodDetail?.title)
        // Clearing vodDetail closes the detail so the result list is shown again.
        rule.runOnUiThread { ctrl.vodDetail = null }
        tile("Dune: Part Two").performTouchInput { longClick() }
        rule.text("Add to favorites").assertExists()
    }

    @Test fun afterWatchingHomeShowsTheTitleUnderContinueWatching() {
        PlaybackDevice.install()
        val ctrl = withAccount(Tab.HOME)
        val p = ctrl.config.providers.single()
        // The target is built by hand, with the movie key for id 1001 under this provider.
        val t = WatchTarget(WatchTarget.movieKey(p.id, "1001"), "The Great Escape", kind = "movie", providerId = p.id, id = "1001", ext = "mp4")
        ctrl.playback.startWatch(t, ctrl.watchUrl(t)!!, 0)
        // Waiting for a position above 0 ensures that a real place is saved.
        val pos = runFor { ctrl.playback.player.currentPosition.takeIf { it > 0 } }
        ctrl.saveProgress(t, pos, ctrl.playback.player.duration)
        ctrl.playback.stop()
        rule.text("CONTINUE WATCHING").assertExists()
        tile("The Great Escape").performClick()
        // Opening the title resumes it: one target whose duration hint comes from the saved
        // progress, index 0, starting at pos.
        assertEquals(Screen.Watch(listOf(t.copy(durationHintMs = ctrl.profile!!.progressFor(t.key)!!.durationMs)), 0, pos), ctrl.screen)
    }
}
