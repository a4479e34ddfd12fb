/*
 * Compose UI tests under Robolectric that drive MainActivity through the radio, podcast, book and
 * archive tabs. Before each test StandInNet and PlaybackDevice are installed, and open() then
 * passes the gate with one profile and the four sources enabled, switching to the wanted tab. The
 * helpers match text as a substring and wait up to 20 s, because content arrives asynchronously.
 * Playback checks advance the main looper's clock in 100 ms steps until the controller reports
 * Playing. Each test asserts both what the screen shows and what the controller's config or
 * playback state holds.
 */
package com.selnovan.player

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.PlaybackDevice
import stubs.StandInNet
import java.util.concurrent.TimeUnit

/** Radio, Podcasts, Books and Archive on the stand-ins of their internet services. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1000dp-land-mdpi")
class FreeSourcesTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This runs before each test body, so both are in place before open() builds anything.
     */
    @Before fun standIns() { StandInNet.install(); PlaybackDevice.install() }

    /** One PIN-less profile with the four free sources on, the languages already asked, on [tab]. */
    private fun open(tab: Tab, setup: AppController.() -> Unit = {}) = rule.behindGate {
        // setup runs after these defaults, so a test can undo one of them, as the first radio test
        // does with languagesAsked.
        updateConfig { it.copy(welcomed = true, radio = true, podcasts = true, audiobooks = true, archive = true, languagesAsked = true) }
        addProfile("Ann")
        setup()
    }.also { rule.runOnUiThread { it.tab = tab } }

    /**
     * This only collects matching nodes without asserting, so it can check for absence as well as
     * presence.
     */
    private fun shown(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * waitUntil fails the test if the text has not appeared within 20 s.
     */
    private fun see(t: String) = rule.waitUntil(20_000) { shown(t) }
    /**
     * The wait comes first so that the node exists before it is looked up and clicked.
     */
    private fun click(t: String, exact: Boolean = false) { see(t); rule.text(t, exact).performClick() }
    /**
     * onNode expects exactly one scrollable node on screen.
     */
    private fun scrollTo(t: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(t))
    /** The Search button, under the sidebar row and the header of the same name. */
    private fun pressSearch() = rule.onAllNodesWithText("Search", substring = false).onLast().performClick()

    /** Plays the entry the list opened, as the Watch screen does, until the player plays it. */
    private fun playsWatched(ctrl: AppController, title: String) {
        // waitFor polls until the controller's screen is a Watch screen, and the entry at its
        // index must be the one the list opened.
        val w = waitFor { ctrl.screen as? Screen.Watch }
        val t = w.targets[w.index]
        assertEquals(title, t.title)
        // The stored startMs is passed along, so playback begins where the Watch screen would
        // resume.
        rule.runOnUiThread { ctrl.playback.startWatch(t, ctrl.watchUrl(t)!!, w.startMs) }
        playing(ctrl)
    }

    /** The player's own timers run on the main looper's clock. */
    private fun playing(ctrl: AppController) =
        waitFor { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); ctrl.playback.status as? PlayStatus.Playing }

    // ── Radio ──

    @Test fun theFirstVisitAsksTheLanguagesAndPopularStationsFollowThem() {
        // languagesAsked is reset so that the language question appears on this first visit.
        open(Tab.RADIO) { updateConfig { it.copy(languagesAsked = false) } }
        see("Which languages do you understand?")
        scrollTo("German")
        click("German", exact = true)
        scrollTo("Done")
        click("Done")
        click("No, only for this")
        see("Radio Nordlicht")
        see("Klassik Morgen")
        // These two stations are not in German, so choosing only German hides them.
        assertTrue(!shown("Harbour FM") && !shown("Radio Soleil"))
    }

    @Test fun aSearchByNameFindsAStation() {
        open(Tab.RADIO)
        click("Find a station by name")
        rule.type("skopje")
        pressSearch()
        see("Radio Skopje Hits")
        assertTrue(!shown("Beograd Talk"))
    }

    @Test fun aStationPlaysWithTheNowPlayingBarUntilStop() {
        val ctrl = open(Tab.RADIO)
        click("Coastline Rock")
        playing(ctrl)
        assertEquals("Coastline Rock", ctrl.playback.vod?.title)
        rule.text("Stop", exact = true).performClick()
        rule.waitForIdle()
        assertNull(ctrl.playback.vod)
        // Stopping removes the now-playing bar, sleep timer included.
        assertTrue(!shown("Sleep timer"))
    }

    @Test fun aFavouriteStationIsListedUnderFavorites() {
        val ctrl = open(Tab.RADIO)
        see("Coastline Rock")
        // A long press opens the station's menu with the favourite action.
        rule.text("Coastline Rock").performTouchInput { longClick() }
        click("Add to favorites")
        click("Favorites", exact = true)
        see("Coastline Rock")
        assertEquals(listOf("Coastline Rock"), ctrl.config.radioFavorites.map { it.name })
    }

    @Test fun countriesAreThoseOfTheChosenLanguagesAndACountryListsItsStations() {
        // German covers Germany, Austria and Switzerland, so only those countries are offered.
        open(Tab.RADIO) { setLanguages(setOf("german")) }
        click("Stations by country")
        see("Switzerland")
        assertTrue(shown("Austria") && !shown("France") && !shown("Japan"))
        click("Germany")
        see("Jazzwelle Berlin")
        assertTrue(shown("Radio Nordlicht") && !shown("Klassik Morgen"))
    }

    @Test fun theShellClosesTheLanguageOverlayOnBack() {
        val ctrl = open(Tab.HOME)
        // The overlay is opened through the controller rather than by navigating to it.
        rule.runOnUiThread { ctrl.languageOverlay = "general" }
        see("Which languages do you understand?")
        // Back goes through the activity's dispatcher on the UI thread, so the shell's handler
        // must close the overlay.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        assertNull(ctrl.languageOverlay)
        assertTrue(!shown("Which languages do you understand?"))
    }

    // ── Podcasts ──

    @Test fun aSearchFindsAShowAndOpeningItListsItsEpisodes() {
        open(Tab.PODCASTS)
        click("Find a show by name")
        rule.type("coffee")
        pressSearch()
        click("Code & Coffee")
        see("Code & Coffee #9: Night shift")
        see("Code & Coffee #5: Questions & answers")
    }

    @Test fun aFollowedShowsNewestEpisodeIsUnderNewEpisodesAndPlays() {
        val ctrl = open(Tab.PODCASTS)
        click("Morning Brief")
        click("Follow", exact = true)
        assertEquals(listOf("Morning Brief"), ctrl.config.podcastSubs.map { it.title })
        click("Latest from shows you follow")
        click("Morning Brief #12: Small wonders")
        playsWatched(ctrl, "Morning Brief #12: Small wonders")
    }

    @Test fun addingByAnRssLinkSubscribesAndAnAddressWithoutAFeedIsRefused() {
        val ctrl = open(Tab.PODCASTS)
        click("Paste a show's RSS address")
        // An image address is not a feed, so the add is refused and nothing is subscribed.
        rule.type("${StandInNet.base}/img/pod-1.png")
        click("Add", exact = true)
        see("This address is not a podcast feed.")
        assertTrue(ctrl.config.podcastSubs.isEmpty())
        // The test leaves the tab and comes back before the second attempt.
        rule.runOnUiThread { ctrl.tab = Tab.HOME }
        rule.waitForIdle()
        rule.runOnUiThread { ctrl.tab = Tab.PODCASTS }
        click("Paste a show's RSS address")
        rule.type("${StandInNet.base}/feeds/1200000004.xml")
        click("Add", exact = true)
        see("Küchengeschichte #6")
        assertEquals(listOf("Küchengeschichte"), ctrl.config.podcastSubs.map { it.title })
    }

    @Test fun aCountryChartListsThatCountrysShows() {
        open(Tab.PODCASTS)
        click("Top shows of any country")
        click("Canada")
        see("Les Petits Contes")
        see("Morning Brief")
        assertTrue(!shown("Code & Coffee") && !shown("Küchengeschichte"))
    }

    // ── Books and Archive ──

    @Test fun popularBooksAreListed() {
        open(Tab.BOOKS)
        see("Lighthouse Tales")
        see("Die Reise zum Mond")
        see("Garden Verses")
    }

    @Test fun aSavedBooksChapterPlays() {
        val ctrl = open(Tab.BOOKS)
        click("Lighthouse Tales")
        click("Save to My books")
        assertEquals(listOf("Lighthouse Tales"), ctrl.config.books.map { it.title })
        click("Chapter 2: The Storm")
        playsWatched(ctrl, "Chapter 2: The Storm")
    }

    @Test fun aSectionListsItsFamilySafeItems() {
        open(Tab.ARCHIVE)
        see("Night of the Tide")
        see("The Last Station")
        // The adult reel exists in the section but must stay hidden.
        assertTrue(!shown("Adult Education Reel"))
    }

    @Test fun anItemsFilesPlay() {
        val ctrl = open(Tab.ARCHIVE)
        click("Old television shows")
        click("Dick Tracy (TV series)")
        click("The Night Express")
        playsWatched(ctrl, "The Night Express")
        // The Watch screen's targets hold the item's files in list order, with the clicked file at
        // the current index.
        assertEquals(listOf("The Lost Key", "The Night Express"), (ctrl.screen as Screen.Watch).targets.map { it.title })
    }
}
