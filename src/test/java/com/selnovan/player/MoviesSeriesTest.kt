/*
 * Movie and series tests that run MainActivity against the IptvProvider server as provider p1,
 * with a profile Me and the playback device installed. open() reaches the chosen tab either
 * through behindGate or, when the maker's server is given, by building AppController itself and
 * setting the content. Both paths then wait for the first sync to end with a Ready catalog.
 * until() moves the compose clock, the main looper and real time together, because playback,
 * countdowns and the provider's answers depend on all three. The controller is kept in ctrl so
 * release() can rebuild the player after each test.
 */
package com.selnovan.player

import androidx.activity.compose.setContent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import com.selnovan.engine.ProviderConfig
import com.selnovan.engine.ProviderType
import com.selnovan.player.ui.SelnovanRoot
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.IptvProvider
import stubs.MakerServer
import stubs.PlaybackDevice
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class MoviesSeriesTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Null until open runs; if a test stops before that, the ?. calls in release do nothing.
     */
    private var ctrl: AppController? = null

    /** Releases the player, whose threads would otherwise go on into the next test. */
    @After fun release() { rule.runOnUiThread { ctrl?.playback?.rebuildPlayer() } }

    /** Behind the gate with the IPTV stand-in as provider, its catalog loaded, on [tab]; [server] is the maker's. */
    private fun open(tab: Tab, server: String? = null): AppController {
        PlaybackDevice.install()
        // Every key in the asserts starts with the fixed id p1, as in p1:movie:1004.
        val provider = ProviderConfig("p1", "Demo", ProviderType.XTREAM, IptvProvider.start(), IptvProvider.USER, IptvProvider.PASS)
        // One setup serves both ways in: welcomed, an install id, the provider and a profile.
        val setup: AppController.() -> Unit = {
            updateConfig { it.copy(welcomed = true, installId = "tv-1").withProvider(provider) }
            addProfile("Me")
        }
        val ctrl = if (server == null) rule.behindGate(setup) else AppController(rule.activity.application as SelnovanApp, server).also { c ->
            // With the maker's server set, the start would stop at the invite gate: enter the profile directly.
            rule.runOnUiThread { c.setup(); c.enterProfile(c.config.profiles.single()); rule.activity.setContent { SelnovanRoot(c) } }
        }
        // Later steps read the catalog, so the first sync must be over too.
        until { ctrl.sync == null && ctrl.catalogState is CatalogState.Ready }
        rule.runOnUiThread { ctrl.tab = tab }
        this.ctrl = ctrl
        return ctrl
    }

    /** Runs both clocks in 100 ms steps until [done] (2 min at most; real time passes too, for the provider's and player's threads). */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 120_000
        while (!done()) {
            // Throws IllegalStateException once 120 s of wall-clock time have passed.
            check(System.currentTimeMillis() < end) { "timed out" }
            rule.mainClock.advanceTimeBy(100)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            // Each pass moves both simulated clocks 100 ms but sleeps only 10 ms, so 100 passes
            // give 10 s of app time for about 1 s of sleep plus the checks.
            Thread.sleep(10)
        }
    }

    private fun shows(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun tap(t: String) {
        // Waits until the text shows, then clicks it.
        until { shows(t) }
        rule.text(t).performClick()
    }

    /**
     * Back goes through the activity's dispatcher on the UI thread, as the remote's Back key
     * would.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test fun aMovieIsBrowsedOpenedPlayedAndResumed() {
        val ctrl = open(Tab.MOVIES)
        tap("Action")
        tap("Top Gun: Maverick")
        until { shows("Maverick trains a new squad of pilots.") }
        rule.text("Director: Joseph Kosinski").assertExists()
        // The file's technical line: picture size and codec.
        rule.text("160x90  -  H264").assertExists()
        tap("Play")
        until { ctrl.screen is Screen.Watch && ctrl.playback.status is PlayStatus.Playing }
        // More than 800 ms of playback before leaving, so the saved progress has a position to
        // resume from.
        until { (ctrl.playback.player.currentPosition) > 800 }
        back()
        // Progress is looked up by the movie key for p1 and id 1006.
        val saved = ctrl.profile!!.progressFor(WatchTarget.movieKey("p1", "1006"))!!
        assertTrue(saved.resumable)
        // The resume button shows the saved position passed through formatTime.
        until { shows("Resume  " + formatTime(saved.positionMs)) }
        rule.text("Start over").assertExists()
    }

    @Test fun aSeriesShowsItsSeasonsAndTheEndOfAnEpisodeCountsDownToTheNext() {
        val ctrl = open(Tab.SERIES)
        tap("Slow Horses")
        until { shows("Season 2") }
        rule.text("Season 1").assertExists()
        rule.text("Thriller   -   2 seasons").assertExists()
        tap("Play S01E01")
        // This text shows while the first episode nears its end, counting down to the second.
        until { shows("Next: S01E02  -  Work Drinks in") }
        assertEquals(1, ctrl.playback.vod?.episode)
        // With no further input, playback moves on to episode 2, and the first is then marked
        // finished.
        until { ctrl.playback.vod?.episode == 2 }
        assertTrue(ctrl.profile!!.progressFor(WatchTarget.episodeKey("p1", "20010101"))!!.finished)
        // Leaving saves the second episode's place under its own title, not over the first's.
        until { ctrl.playback.player.currentPosition > 800 }
        back()
        rule.waitForIdle()
        assertTrue(ctrl.profile!!.progressFor(WatchTarget.episodeKey("p1", "20010101"))!!.finished)
        assertTrue(ctrl.profile!!.progressFor(WatchTarget.episodeKey("p1", "20010102"))!!.resumable)
    }

    @Test fun anEpisodeMarkedWatchedMovesPlayToTheNextOne() {
        open(Tab.SERIES)
        tap("Slow Horses")
        until { shows("Work Drinks") }
        // A long press on episode 2 opens its menu.
        rule.text("Work Drinks").performTouchInput { longClick() }
        tap("Mark as watched")
        // Marking S01E02 as watched moves the play button on to S01E03.
        until { shows("Continue S01E03") }
        rule.text("Watched").assertExists()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test fun theSleepTimerStopsPlaybackWhenItRunsOut() {
        val ctrl = open(Tab.MOVIES)
        tap("Oppenheimer")
        tap("Play")
        until { ctrl.playback.status is PlayStatus.Playing }
        // Down brings up the player's controls, where Sleep timer is then tapped.
        rule.onRoot().performKeyInput { pressKey(Key.DirectionDown) }
        tap("Sleep timer")
        tap("15 minutes")
        assertNotNull(ctrl.sleepLeftText())
        rule.mainClock.advanceTimeBy(15 * 60_000L)
        // Both clocks jump the full 15 minutes: the compose clock and the main looper's.
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES)
        // When the timer runs out, playback stops and the app is back on Main, with the VOD
        // cleared and a message set.
        until { ctrl.screen == Screen.Main }
        assertEquals(null, ctrl.playback.vod)
        assertEquals("Sleep timer: playback stopped", ctrl.message)
    }

    @Test fun discoverShowsATrendingTitleTheProviderHasAndOpensIt() {
        val ctrl = open(Tab.DISCOVER, MakerServer.start())
        until { shows("Dune: Part Two") && shows("Slow Horses") }
        // Wicked is not shown, so only trending titles that the provider also has are listed.
        assertFalse(shows("Wicked"))
        tap("Dune: Part Two")
        until { shows("Paul Atreides unites with the Fremen.") }
        assertEquals("1002", ctrl.vodDetail?.id)
    }

    @Test fun holdingOkOnAPosterOrChipBlocksOrFavouritesIt() {
        val ctrl = open(Tab.MOVIES)
        until { shows("Inside Out 2") }
        rule.text("Inside Out 2").performTouchInput { longClick() }
        tap("Block this movie")
        until { !shows("Inside Out 2") }
        // Blocked items are kept as provider:kind:id keys.
        assertTrue("p1:movie:1004" in ctrl.profile!!.vodBlockedItems)
        rule.text("Action").performTouchInput { longClick() }
        tap("Favorite the category \"Action\"")
        assertEquals("Movies category added to favorites: Action", ctrl.message)
        // A favourite category uses the movie-cat kind with its category id, here 11 for Action.
        assertEquals(setOf("p1:movie-cat:11"), ctrl.profile!!.vodFavCats)
    }
}
