/*
 * Builds the main screen from the controller's state: a top bar listing the tabs the config
 * allows, the content of the current tab, a now-playing bar, and overlays layered on top inside
 * one box. Choosing a tab only writes ctrl.tab, which both highlights the bar entry and selects
 * the content in the when, so the next recomposition swaps the screen. Overlays follow controller
 * fields: a non-null vodDetail or languageOverlay shows the matching screen, and clearing the
 * field removes it.
 */
package com.selnovan.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.unit.dp
import com.selnovan.engine.VodKind
import com.selnovan.player.AppController
import com.selnovan.player.Tab

/** The main screen: the top bar with the tabs, the content of the chosen tab, and the in-shell overlays. */
@Composable
fun MainShell(ctrl: AppController) {
    val c = ctrl.config
    // Only enabled providers count, so a config whose providers are all disabled hides LIVE,
    // MOVIES and SERIES as if none were set up.
    val hasProvider = c.providers.any { it.enabled }
    // Tab.entries keeps declaration order, so the bar lists tabs in the enum's order; the else
    // branch always keeps HOME, SEARCH, MEDIA, DISCOVER and SETTINGS.
    val tabs = Tab.entries.filter {
        when (it) {
            Tab.RADIO -> c.radio
            Tab.PODCASTS -> c.podcasts
            Tab.BOOKS -> c.audiobooks
            Tab.ARCHIVE -> c.archive
            Tab.LIVE, Tab.MOVIES, Tab.SERIES -> hasProvider
            else -> true
        }
    }
    // The language picker keeps Back to itself disabled, so the shell closes it.
    BackHandler(enabled = ctrl.languageOverlay != null) { ctrl.languageOverlay = null }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().selnovanTopBar().padding(horizontal = 28.dp, vertical = 12.dp)
                    // From the tabs, Down enters Settings at its sidebar when Settings shows one.
                    .focusProperties { down = if (SettingsEntry.attached) SettingsEntry.requester else FocusRequester.Default },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                SelnovanLogo(size = 22.dp, showSlogan = false)
                Spacer(Modifier.width(12.dp))
                // A click only assigns ctrl.tab; the when below picks up the change on
                // recomposition.
                tabs.forEach { t -> MenuText(t.label, selected = ctrl.tab == t) { ctrl.tab = t } }
            }
            // weight(1f) gives the tab content all the height left after the top bar and the
            // now-playing bar.
            Box(Modifier.fillMaxWidth().weight(1f)) {
                // The when names every Tab entry, so it is exhaustive and renders whatever
                // ctrl.tab holds, whether or not that tab is listed in the bar.
                when (ctrl.tab) {
                    Tab.HOME -> HomeScreen(ctrl)
                    Tab.LIVE -> LiveTvScreen(ctrl)
                    Tab.SEARCH -> SearchScreen(ctrl)
                    Tab.MEDIA -> MediaScreen(ctrl)
                    Tab.RADIO -> RadioScreen(ctrl)
                    Tab.PODCASTS -> PodcastScreen(ctrl)
                    Tab.BOOKS -> BooksScreen(ctrl)
                    Tab.ARCHIVE -> ArchiveScreen(ctrl)
                    Tab.MOVIES -> VodBrowser(ctrl, VodKind.MOVIE)
                    Tab.SERIES -> VodBrowser(ctrl, VodKind.SERIES)
                    Tab.DISCOVER -> DiscoverScreen(ctrl)
                    Tab.SETTINGS -> SettingsScreen(ctrl)
                }
            }
            NowPlayingBar(ctrl)
        }
        // The in-shell overlays: a title's detail page, the language picker, the adult-channels PIN.
        ctrl.vodDetail?.let { VodDetailScreen(ctrl, it) }
        // The lambda is the picker's close action and clears the same field the BackHandler above
        // clears.
        ctrl.languageOverlay?.let { LanguagePicker(ctrl, it) { ctrl.languageOverlay = null } }
        // Drawn last, so it sits above the detail page and the language picker; it is called on
        // every composition with no condition here.
        AdultPinOverlay(ctrl)
    }
}
