/*
 * Lays out the podcast browser as a fixed side panel of sections beside a content pane, and routes
 * the content pane to one of several views from a few pieces of remembered state. PodcastScreen
 * owns that state: the section, the opened show, the chosen category or country, the search text,
 * a reload counter and the language picker flag. Its child views read that state and report
 * changes back through callbacks. Each list view fetches its data in produceState keyed on its
 * inputs, runs network work on Dispatchers.IO, and renders the Loading, Err or Ok state of the
 * result. Bumping the shared reload counter is how retries, language changes and follow toggles
 * force a fresh fetch. Episode rows and play targets share the id format "kind:showId:episodeId",
 * so watched progress found for a row matches what playback records.
 */
package com.selnovan.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnovan.engine.Podcast
import com.selnovan.engine.PodcastDirectory
import com.selnovan.engine.PodcastEpisode
import com.selnovan.player.AppController
import com.selnovan.player.WatchTarget
import com.selnovan.player.formatTime

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Root of the podcast tab. All navigation state lives here, so switching sections or going back
 * only changes these values, and the content pane picks its view again on the next composition.
 */
@Composable
fun PodcastScreen(ctrl: AppController) {
    var section by remember { mutableStateOf(PodSection.POPULAR) }
    var selectedPodcast by remember { mutableStateOf<Podcast?>(null) }
    var categorySel by remember { mutableStateOf<Pair<String, Int>?>(null) }
    var countrySel by remember { mutableStateOf<Pair<String, String>?>(null) }
    var searchText by remember { mutableStateOf("") }
    var submittedQuery by remember { mutableStateOf("") }
    // A counter whose only job is to change. It is a produceState key in every list below, so
    // incrementing it re-runs whichever fetch is on screen even when no other input changed.
    var reload by remember { mutableIntStateOf(0) }
    // The picker opens by itself until the config records that languages were asked, so a first
    // visit starts on the language choice.
    var showLanguagePicker by remember { mutableStateOf(!ctrl.config.languagesAsked) }
    // The podcast language set filters the popular and category listings.
    val podcastLanguages = ctrl.config.podcastLanguages

    // Back from inside a show, category or country returns to the list; from the list it behaves as normal back.
    BackHandler(enabled = selectedPodcast != null && !showLanguagePicker) {
        // All three back handlers are disabled while the picker is open. Their conditions cannot
        // hold at once: a show row hides the category and country checks, and category and country
        // are only set within their own sections.
        selectedPodcast = null
    }
    BackHandler(enabled = selectedPodcast == null && categorySel != null && !showLanguagePicker) { categorySel = null }
    BackHandler(enabled = selectedPodcast == null && countrySel != null && !showLanguagePicker) { countrySel = null }

    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
        Column(Modifier.width(280.dp).fillMaxHeight().background(sidePanel).padding(top = 12.dp)) {
            Text("PODCASTS", color = textDim, fontSize = 11.sp, fontWeight = FontWeight.Black,
                letterSpacing = 1.4.sp, modifier = Modifier.padding(start = 16.dp, bottom = 8.dp))
            SettingRow("Languages",
                subtitle = if (ctrl.config.languagesPodcasts) languageSummary(ctrl.config.languages)
                       else "Everything (not used for Podcasts)",
                onClick = { showLanguagePicker = true })
            // Choosing any section clears the opened show, category and country and closes the
            // picker, so the new section always starts at its top list.
            PodSection.entries.forEach { s ->
                SettingRow(s.label, subtitle = s.note, onClick = {
                    section = s; selectedPodcast = null; categorySel = null; countrySel = null
                    showLanguagePicker = false
                })
            }
        }
        Box(Modifier.weight(1f).fillMaxHeight()) {
            val pod = selectedPodcast
            // The order of these branches matters. The picker overrides everything, NEW and LINK
            // take over only while no show is open, and an open show wins over the category and
            // country pick lists.
            if (showLanguagePicker) {
                // Closing the picker bumps reload so the visible listing fetches again under the
                // new language choice.
                LanguagePicker(ctrl, "podcasts", onDone = { showLanguagePicker = false; reload++ })
            } else if (section == PodSection.NEW && pod == null) {
                NewEpisodes(ctrl, reload) { reload++ }
            } else if (section == PodSection.LINK && pod == null) {
                LinkPanel(ctrl) { followed ->
                    section = PodSection.FOLLOWED
                    // After a show is added by link, the screen lands in FOLLOWED with that show
                    // already open, and it shows the feed rather than the list.
                    selectedPodcast = followed
                }
            } else if (pod != null) {
                // Recomputed from config on each composition, so the button label follows the
                // subscription list. The retry callback bumps reload after a toggle or a failure.
                val isFollowed = ctrl.config.podcastSubs.any { it.id == pod.id }
                FeedEpisodeList(ctrl, pod, "podcast", isFollowed, "Follow", "Following  -  press to stop", reload, { ctrl.toggleSubscription(pod) }) { reload++ }
            } else if (section == PodSection.COUNTRIES && countrySel == null) {
                LazyColumn(Modifier.fillMaxSize().padding(horizontal = 10.dp)) {
                    // Each country entry is a (code, name) pair, and the list is keyed by its
                    // code. Picking one sets countrySel, which sends the next composition to
                    // ShowList with that country.
                    items(PodcastDirectory.countries.size, key = { PodcastDirectory.countries[it].first }) { i ->
                        val (code, name) = PodcastDirectory.countries[i]
                        SettingRow(name, subtitle = "", selected = countrySel == code to name,
                            onClick = { countrySel = code to name })
                    }
                }
            } else if (section == PodSection.CATEGORIES && categorySel == null) {
                LazyColumn(Modifier.fillMaxSize().padding(horizontal = 10.dp)) {
                    // Categories are (name, id) pairs, keyed by the numeric id. Picking one sets
                    // categorySel for ShowList.
                    items(PodcastDirectory.categories.size, key = { PodcastDirectory.categories[it].second }) { i ->
                        val cat = PodcastDirectory.categories[i]
                        SettingRow(cat.first, subtitle = "",
                            selected = categorySel?.second == cat.second,
                            onClick = { categorySel = cat })
                    }
                }
            } else {
                // Reached for POPULAR, SEARCH and FOLLOWED, and for CATEGORIES or COUNTRIES once a
                // pick exists. Typing only updates searchText. The fetch key changes only when
                // submit copies it into submittedQuery, so no request goes out per keystroke.
                ShowList(ctrl, section, categorySel, countrySel, podcastLanguages, searchText, submittedQuery, reload,
                    onQuery = { searchText = it },
                    onSubmit = { submittedQuery = searchText },
                    onRetry = { reload++ },
                    onOpen = { selectedPodcast = it })
            }
        }
    }
}

/** The list of shows for the current section: popular / search results / a category's or a
 *  country's shows / the shows you follow. */
@Composable
private fun ShowList(
    controller: AppController,
    section: PodSection,
    category: Pair<String, Int>?,
    country: Pair<String, String>?,
    langs: Set<String>,
    query: String,
    submitted: String,
    reload: Int,
    onQuery: (String) -> Unit,
    onSubmit: () -> Unit,
    onRetry: () -> Unit,
    onOpen: (Podcast) -> Unit,
) {
    // FOLLOWED shows this list directly, with no network call.
    val subs = controller.config.podcastSubs
    // Keyed on every input that changes the request, so a new section, category, country, language
    // set, submitted search or reload re-runs the fetch.
    val data by produceState<Load<List<Podcast>>>(Load.Loading, section, category, country, langs, submitted, reload) {
        // Resetting to Loading first means a new key shows the loading note instead of the
        // previous section's shows while the fetch runs.
        value = Load.Loading
        value = try {
            val result = when (section) {
                PodSection.POPULAR -> withContext(Dispatchers.IO) { popularShows(langs) }
                PodSection.FOLLOWED -> subs
                PodSection.SEARCH -> if (submitted.isBlank()) emptyList()
                    else withContext(Dispatchers.IO) { searchShows(submitted) }
                PodSection.CATEGORIES -> withContext(Dispatchers.IO) { categoryShows(langs, category) }
                PodSection.COUNTRIES -> withContext(Dispatchers.IO) { countryShows(country) }
                // PodcastScreen routes NEW and LINK to their own panels, so these never reach
                // ShowList. This branch only completes the when.
                PodSection.NEW, PodSection.LINK -> emptyList()
            }
            Load.Ok(result)
        } catch (e: CancellationException) {
            // A load left behind by a newer one must not overwrite its state.
            throw e
        } catch (e: Exception) {
            // An exception with no message still gets readable text for the error panel.
            Load.Err(e.message ?: "Could not load the shows.")
        }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The title uses the category name, else the country name, else the section label.
        // Changing section clears both picks, so at most one of them is set at a time.
        Text(category?.first ?: country?.second ?: section.label, color = Color.White,
            fontSize = 20.sp, fontWeight = FontWeight.Black,
            modifier = Modifier.padding(start = 10.dp, top = 8.dp, bottom = 4.dp))
        if (section == PodSection.SEARCH) {
            Row(Modifier.padding(start = 10.dp, bottom = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
                TextInput("Show name", query, onQuery, Modifier.width(420.dp), imeAction = ImeAction.Search)
                // Blank input cannot be submitted. A blank submitted query makes SEARCH return an
                // empty list without a request.
                FocusButton("Search", enabled = query.isNotBlank()) { onSubmit() }
            }
        }
        when (val d = data) {
            Load.Loading -> Note("Loading...")
            is Load.Err -> Column(Modifier.padding(24.dp)) {
                Text(d.message, color = danger, fontSize = 14.sp)
                FocusButton("Try again", Modifier.padding(top = 12.dp)) { onRetry() }
            }
            is Load.Ok -> {
                // The empty-state note is drawn above the list, and the empty LazyColumn is still
                // composed below it.
                if (d.value.isEmpty()) Note(
                    when (section) {
                        PodSection.FOLLOWED -> "You do not follow any show yet. Open a show and choose Follow."
                        PodSection.SEARCH -> if (submitted.isBlank()) "Type a name and press Search." else "No show found for \"$submitted\"."
                        else -> "No shows here."
                    }
                )
                LazyColumn(Modifier.fillMaxSize()) {
                    // Rows are keyed by show id. Ids must be unique within a result, because
                    // LazyColumn rejects repeated keys.
                    items(d.value.size, key = { d.value[it].id }) { i ->
                        val show = d.value[i]
                        // A followed show replaces its author line with "Following".
                        val followed = subs.any { it.id == show.id }
                        SettingRow(show.title, subtitle = if (followed) "Following" else show.author,
                            onClick = { onOpen(show) },
                            leading = { Cover(show.artworkUrl) })
                    }
                }
            }
        }
    }
}

/** The episodes of one feed, with a follow button in the header and the listening progress on
 *  each row. Selecting a row plays the feed's episodes from that one. */
@Composable
fun FeedEpisodeList(ctrl: AppController, feed: Podcast, kind: String, following: Boolean, followText: String, unfollowText: String, reload: Int, onToggleFollow: () -> Unit, onRetry: () -> Unit) {
    // Without a profile there is nowhere to read progress from, so nothing is drawn.
    val profile = ctrl.profile ?: return
    // Keyed on feed.id and reload only. Following or unfollowing redraws the header label through
    // its caller, and refetches only because the toggle callback there bumps reload.
    val data by produceState<Load<List<PodcastEpisode>>>(Load.Loading, feed.id, reload) {
        value = Load.Loading
        value = try {
            Load.Ok(withContext(Dispatchers.IO) { loadEpisodes(feed) })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Load.Err(e.message ?: "Could not load the episodes.")
        }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 10.dp)) {
        Row(Modifier.padding(start = 10.dp, top = 8.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Cover(feed.artworkUrl)
            Column(Modifier.weight(1f)) {
                Text(feed.title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (feed.author.isNotBlank()) Text(feed.author, color = textDim, fontSize = 13.sp, maxLines = 1)
            }
            FocusButton(if (following) unfollowText else followText) { onToggleFollow() }
        }
        when (val d = data) {
            Load.Loading -> Note("Loading...")
            is Load.Err -> Column(Modifier.padding(24.dp)) {
                Text(d.message, color = danger, fontSize = 14.sp)
                FocusButton("Try again", Modifier.padding(top = 12.dp)) { onRetry() }
            }
            is Load.Ok -> LazyColumn(Modifier.fillMaxSize()) {
                items(d.value.size, key = { d.value[it].id }) { i ->
                    val episode = d.value[i]
                    val episodes = d.value
                    // Same format as feedEpisodeTarget's id. For example, kind "podcast", feed
                    // "42" and episode "7" give "podcast:42:7", so progress saved while playing
                    // that target is found here.
                    val watched = profile.progressFor("$kind:${feed.id}:${episode.id}")
                    // Finished takes priority over resumable. Progress that is neither adds no
                    // note.
                    val mark = when {
                        watched?.finished == true -> "played"
                        watched != null && watched.resumable -> "stopped at ${formatTime(watched.positionMs)}"
                        else -> null
                    }
                    // Blank dates and zero durations are dropped, and the rest are joined with
                    // dashes. durationSecs 1800 is passed to formatTime as 1,800,000 ms.
                    val meta = listOfNotNull(episode.published?.takeIf { it.isNotBlank() },
                        if (episode.durationSecs > 0) formatTime(episode.durationSecs * 1000) else null, mark)
                    SettingRow(episode.title, subtitle = meta.joinToString("   -   "),
                        onClick = { ctrl.watch(episodes.map { feedEpisodeTarget(kind, feed, it) }, i) },
                        leading = { Cover(feed.artworkUrl) })
                }
            }
        }
    }
}

/** The watch target of a feed episode; its id is the key the watched marks are stored under. */
internal fun feedEpisodeTarget(kind: String, feed: Podcast, episode: PodcastEpisode): WatchTarget = WatchTarget(
    "$kind:${feed.id}:${episode.id}", episode.title, feed.title, feed.artworkUrl, kind,
    url = episode.url, durationHintMs = episode.durationSecs * 1000,
)

/** 52-dp cover thumb, with a note sign when there is no artwork. */
@Composable
fun Cover(url: String?) {
    // Any non-null url, even an empty one, goes to RetryImage. Only null shows the note glyph.
    Box(Modifier.size(52.dp).clip(RoundedCornerShape(8.dp)).background(panelHi), contentAlignment = Alignment.Center) {
        if (url != null) RetryImage(url, Modifier.fillMaxSize())
        else Text("\u266A", color = textDim, fontSize = 22.sp)
    }
}

/** The latest episodes across every show you follow, with the progress note.
 *  Playing one queues the whole list from that row. */
@Composable
private fun NewEpisodes(controller: AppController, reload: Int, onRetry: () -> Unit) {
    // As in FeedEpisodeList, no profile means no progress lookups, so nothing is drawn.
    val profile = controller.profile ?: return
    val subs = controller.config.podcastSubs
    // Keyed on the list of followed ids, compared by value. Following or dropping a show changes
    // the key and refetches, while an unchanged subscription list does not.
    val data by produceState<Load<List<Pair<Podcast, PodcastEpisode>>>>(Load.Loading, subs.map { it.id }, reload) {
        value = Load.Loading
        value = try {
            // With nothing followed, the Ok state is an empty list and no request goes out.
            Load.Ok(if (subs.isEmpty()) emptyList()
                else withContext(Dispatchers.IO) { newEpisodes(subs) })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Load.Err(e.message ?: "Could not load the episodes.")
        }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 10.dp)) {
        Text("New episodes", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black,
            modifier = Modifier.padding(start = 10.dp, top = 8.dp, bottom = 4.dp))
        when (val d = data) {
            Load.Loading -> Note("Loading...")
            is Load.Err -> Column(Modifier.padding(24.dp)) {
                Text(d.message, color = danger, fontSize = 14.sp)
                FocusButton("Try again", Modifier.padding(top = 12.dp)) { onRetry() }
            }
            is Load.Ok -> {
                if (d.value.isEmpty()) Note("Follow a show first: its newest episodes will appear here.")
                // Built once per composition and shared by every row, so a click hands
                // controller.watch the whole list with that row's index as the start.
                val items = d.value.map { (show, episode) -> newEpisodeTarget(show, episode) }
                LazyColumn(Modifier.fillMaxSize()) {
                    // The key pairs the episode id with the show id, so rows stay distinct when
                    // two shows reuse an episode id.
                    items(d.value.size, key = { d.value[it].second.id to d.value[it].first.id }) { i ->
                        val (show, episode) = d.value[i]
                        // The fixed "podcast" prefix matches newEpisodeTarget and the ids
                        // FeedEpisodeList builds when PodcastScreen passes kind "podcast".
                        // Progress therefore agrees between the two views.
                        val watched = profile.progressFor("podcast:${show.id}:${episode.id}")
                        val mark = when {
                            watched?.finished == true -> "played"
                            watched != null && watched.resumable -> "stopped at ${formatTime(watched.positionMs)}"
                            else -> null
                        }
                        // The show title comes first because this list mixes episodes from several
                        // shows.
                        val meta = listOfNotNull(show.title, episode.published?.takeIf { it.isNotBlank() },
                            if (episode.durationSecs > 0) formatTime(episode.durationSecs * 1000) else null, mark)
                        SettingRow(episode.title, subtitle = meta.joinToString("   -   "),
                            onClick = { controller.watch(items, i) },
                            leading = { Cover(show.artworkUrl) })
                    }
                }
            }
        }
    }
}

/** The watch target of a followed show's episode, under the same id a show's own rows use. */
private fun newEpisodeTarget(show: Podcast, episode: PodcastEpisode): WatchTarget = WatchTarget(
    "podcast:${show.id}:${episode.id}", episode.title, show.title, show.artworkUrl, "podcast",
    url = episode.url, durationHintMs = episode.durationSecs * 1000,
)

/** Add a show by pasting its RSS link; the added show is handed to [onAdded]. */
@Composable
private fun LinkPanel(controller: AppController, onAdded: (Podcast) -> Unit) {
    // The scope belongs to this composable, so leaving the panel cancels a check that is still
    // running.
    val scope = rememberCoroutineScope()
    var link by remember { mutableStateOf("") }
    var checking by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 8.dp)) {
        Text("Add a show by its link", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
        Text("Most shows publish an RSS address on their website. Paste it here and the show is added to the shows you follow.",
            color = textDim, fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 4.dp, bottom = 8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
            // Input is trimmed on every change, so the link handed to addFromLink has no
            // surrounding spaces.
            TextInput("https://example.com/feed.xml", link, { link = it.trim() },
                Modifier.width(560.dp), imeAction = ImeAction.Done)
            // Disabled while a check runs, so repeated presses cannot launch parallel adds.
            FocusButton(if (checking) "Checking..." else "Add", enabled = link.isNotBlank() && !checking) {
                // Clears the old error and marks checking before the launch. addFromLink reports a
                // failure message and the end of checking back through the two setter callbacks,
                // and hands a successful show to onAdded.
                failure = null; checking = true
                scope.launch { addFromLink(controller, link, onAdded, { failure = it }, { checking = it }) }
            }
        }
        // The error stays visible until the next Add press clears it.
        failure?.let { Text(it, color = danger, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
    }
}
