/*
 * Shows a modal episode picker whose selected season is local state, seeded from the episode it
 * was opened on. The season list and the filtered rows are remembered and recomputed only when
 * their keys change, so switching tabs re-filters the list. One row, the opened-on episode or else
 * the first, carries a shared FocusRequester. An effect keyed on the season scrolls near that row,
 * waits, then focuses it. Picking a row reports its index in the full list, not its position in
 * the season.
 */
package com.selnovan.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnovan.player.AppController
import com.selnovan.player.WatchTarget
import kotlinx.coroutines.delay

/**
 * Episodes picker for a show target: season tabs when there is more than one season, and the
 * episode rows of the selected season. The current episode is marked "Playing now", finished
 * ones "Watched". BACK closes.
 */
@Composable
fun EpisodesDialog(
    controller: AppController,
    episodes: List<WatchTarget>,
    currentIndex: Int,
    onPick: (Int) -> Unit, // index into `episodes`
    onBack: () -> Unit,
) {
    // Registered on every composition so BACK calls onBack while the dialog is shown.
    BackHandler { onBack() }
    val profile = controller.profile

    // Unique season numbers in ascending order, e.g. seasons [2, 1, 1, 2, 0] give [0, 1, 2].
    val seasons = remember(episodes) { episodes.map { it.season }.distinct().sorted() }
    // Starts on the opened episode's season; if currentIndex is out of range it starts on the
    // lowest season, and on 1 when the list is empty.
    var season by remember { mutableIntStateOf(episodes.getOrNull(currentIndex)?.season ?: seasons.firstOrNull() ?: 1) }
    // Episodes of the selected season, each with its index into `episodes`.
    val rows = remember(episodes, season) { episodes.withIndex().filter { it.value.season == season } }

    // Row of the opened-on episode in the selected season; 0 otherwise.
    val focusAt = rows.indexOfFirst { it.index == currentIndex }.coerceAtLeast(0)
    // Attached to at most one row, the one at focusAt.
    val first = remember { FocusRequester() }
    val listState = rememberLazyListState()
    // Runs again on each tab change; in another season focusAt is 0, so the list scrolls to the
    // top and its first row gets focus.
    LaunchedEffect(season) {
        // Bring the row into view, give the list a moment to lay it out, then focus it.
        try { listState.scrollToItem((focusAt - 2).coerceAtLeast(0)) } catch (_: Throwable) {}
        // Scrolling to focusAt - 2 leaves up to two rows above the target, e.g. focusAt 5 scrolls
        // to row 3.
        delay(120)
        // If the target row is not yet attached, the thrown exception is swallowed and focus stays
        // where it was.
        try { first.requestFocus() } catch (_: Throwable) {}
    }

    Box(Modifier.fillMaxSize().background(Color(0xCC000000)), contentAlignment = Alignment.Center) {
        // The height cap makes long seasons scroll inside the panel.
        Column(
            Modifier
                .width(760.dp)
                .heightIn(max = 430.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF0B0F16))
                .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(16.dp))
                .trapFocus()
                .padding(vertical = 18.dp),
        ) {
            // Falls back to "Episodes" when currentIndex is out of range.
            Text(episodes.getOrNull(currentIndex)?.title ?: "Episodes", modifier = Modifier.padding(horizontal = 22.dp), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)

            // Season tabs.
            if (seasons.size > 1) {
                // Tabs appear only with two or more seasons; season 0 is labelled "Specials", and
                // picking a tab only changes the local season.
                LazyRow(Modifier.padding(horizontal = 22.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                    items(seasons, key = { it }) { s ->
                        MenuText(if (s == 0) "Specials" else "Season $s", s == season) { season = s }
                    }
                }
            }

            LazyColumn(
                Modifier.padding(top = 4.dp),
                state = listState,
            ) {
                // Keyed by the episode's index in the full list; (i, t) is that index and the
                // episode.
                items(rows, key = { it.index }) { (i, t) ->
                    val done = profile?.progressFor(t.key)?.finished == true
                    // Takes the text after the first "  -  " separator, or the whole subtitle if
                    // none, giving labels like "3.   Pilot".
                    val label = "${t.episode}.   ${t.subtitle.substringAfter("  -  ", t.subtitle)}"
                    // Compares this row's position in the season with focusAt.
                    val modifier = if (rows.indexOf(rows.first { it.index == i }) == focusAt) Modifier.focusRequester(first) else Modifier
                    SettingRow(
                        label,
                        modifier,
                        trailing = {
                            if (i == currentIndex) {
                                // "Playing now" wins over "Watched"; with no profile no row shows
                                // "Watched".
                                Text("Playing now", color = SelnovanCyan, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                            } else if (done) {
                                Text("Watched", color = Color(0xFF00C853), fontSize = 12.sp, fontWeight = FontWeight.Medium)
                            }
                        },
                    ) { onPick(i) }
                }
            }
        }
    }
}
