/*
 * Shows the detail page for one movie or series item and starts playback from it. Details load in
 * the background keyed on the item and, once they arrive, override the item's own list fields such
 * as plot, genre and rating. For a series every episode becomes a WatchTarget in one playback
 * queue, and saved progress in the profile picks which index Play starts at, the label it shows
 * and the season tab that is selected. Two pieces of local state, the chosen season and the open
 * episode menu, are changed by the buttons and rows and read back on the next recomposition. Back,
 * by key or button, clears ctrl.vodDetail.
 */
package com.selnovan.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.selnovan.engine.Episode
import com.selnovan.engine.MovieDetails
import com.selnovan.engine.SeriesDetails
import com.selnovan.engine.VodItem
import com.selnovan.engine.VodKind
import com.selnovan.player.AppController
import com.selnovan.player.WatchTarget
import com.selnovan.player.episodeLabel
import com.selnovan.player.formatTime

/**
 * Rounds down to whole minutes and adds hours from 60 minutes up: 5400 gives "1 h 30 min", 3000
 * gives "50 min", and 30 gives "0 min". Null, zero or negative input gives null, so callers can
 * drop the text.
 */
private fun minutesText(secs: Int?): String? {
    val minutes = secs?.takeIf { it > 0 }?.let { it / 60 } ?: return null
    return if (minutes >= 60) "${minutes / 60} h ${minutes % 60} min" else "$minutes min"
}

/** Movie / series detail page. */
@Composable
fun VodDetailScreen(ctrl: AppController, item: VodItem) {
    // Does the same as the Back button below, clearing ctrl.vodDetail.
    BackHandler { ctrl.vodDetail = null }
    // With no profile the screen composes nothing, because progress and favorites are read from it
    // further down.
    val profile = ctrl.profile ?: return
    val isSeries = item.kind == VodKind.SERIES

    // Keyed on item.key, so it reloads when a different item is shown. For a series it returns at
    // once, and movieLoad then stays Loading for the life of the page. A thrown exception becomes
    // an Err holding AppController.friendly's message.
    val movieLoad by produceState<Load<MovieDetails>>(Load.Loading, item.key) {
        if (isSeries) return@produceState
        value = try {
            Load.Ok(ctrl.loadMovieDetails(item))
        } catch (e: Exception) {
            Load.Err(AppController.friendly(e))
        }
    }
    // Mirrors the movie load; for a movie, seriesLoad stays Loading and series stays null.
    val seriesLoad by produceState<Load<SeriesDetails>>(Load.Loading, item.key) {
        if (!isSeries) return@produceState
        value = try {
            Load.Ok(ctrl.loadSeriesDetails(item))
        } catch (e: Exception) {
            Load.Err(AppController.friendly(e))
        }
    }

    // Both stay null until their load succeeds, so every value below falls back to the item's own
    // fields until then.
    val movie = (movieLoad as? Load.Ok)?.value
    val series = (seriesLoad as? Load.Ok)?.value
    // The backdrop comes only from loaded details. The poster prefers the item's own URL, while
    // plot, genre and rating prefer the details.
    val backdrop = (movie?.backdrops ?: series?.backdrops)?.firstOrNull()
    val poster = item.posterUrl ?: movie?.posterUrl ?: series?.posterUrl
    val plot = movie?.plot ?: series?.plot ?: item.plot
    val genre = movie?.genre ?: series?.genre ?: item.genre
    val rating = movie?.rating ?: series?.rating ?: item.rating
    val cast = movie?.cast ?: series?.cast
    val director = movie?.director ?: series?.director

    // Built for series too but used only on the movie paths. Its duration hint is 0 until movie
    // details load, and the subtitle is the year or an empty string.
    val baseTarget = WatchTarget(
        key = WatchTarget.movieKey(item.providerId, item.id),
        title = item.title,
        subtitle = listOfNotNull(item.year?.toString()).joinToString(),
        posterUrl = poster,
        kind = "movie",
        providerId = item.providerId,
        id = item.id,
        ext = item.ext,
        durationHintMs = (movie?.durationSecs ?: 0).toLong() * 1000,
    )

    // Episode targets are keyed by provider and episode id, carry the series id, season and
    // number, and fall back to the series poster when the episode has no image.
    fun episodeTarget(ep: Episode) = WatchTarget(
        key = WatchTarget.episodeKey(item.providerId, ep.id),
        title = item.title,
        subtitle = "${episodeLabel(ep.season, ep.number)}  -  ${ep.title}",
        posterUrl = ep.imageUrl ?: poster,
        kind = "episode",
        providerId = item.providerId,
        id = ep.id,
        ext = ep.ext,
        seriesId = item.id,
        season = ep.season,
        episode = ep.number,
        durationHintMs = (ep.durationSecs ?: 0).toLong() * 1000,
    )

    // Recomputed only when the series details change. The list's order is the index space that
    // seriesStart and the episode rows pass to ctrl.watch.
    val episodeTargets = remember(series) {
        (series?.allEpisodes ?: emptyList()).map { episodeTarget(it) }
    }

    // Series: jump to the in-progress episode when there is one, else the
    // first; unfinished ones resume, finished ones advance.
    val lastEpisodeProgress = profile.progress.firstOrNull {
        // Takes the first entry in profile.progress's order that belongs to this series, whichever
        // episode it is.
        it.kind == "episode" && it.providerId == item.providerId && it.seriesId == item.id
    }
    // Example: progress on index 3 unfinished gives 3, finished gives 4. No progress, or a
    // progress key missing from the targets, gives 0, as do a movie and an empty episode list.
    val seriesStart = run {
        if (!isSeries || episodeTargets.isEmpty()) return@run 0
        val idx = lastEpisodeProgress?.let { lp -> episodeTargets.indexOfFirst { it.key == lp.key } } ?: -1
        when {
            idx < 0 -> 0
            // idx is non-negative only when lastEpisodeProgress is set. A finished episode advances to the
            // next one but stays on the last: with 10 episodes, a finished index 9 stays 9.
            lastEpisodeProgress!!.finished -> (idx + 1).coerceAtMost(episodeTargets.lastIndex)
            else -> idx
        }
    }

    // Saved position of whatever Play would start.
    val prog = profile.progressFor(if (isSeries) episodeTargets.getOrNull(seriesStart)?.key ?: "" else baseTarget.key)
    // True only when a progress entry exists and reports itself resumable.
    val resumable = prog?.resumable == true
    // A series with progress on any of its episodes reads "Continue" plus the start episode's
    // label, even after moving past a finished one. A resumable movie shows its saved position,
    // and everything else reads "Play".
    val playLabel = when {
        isSeries && episodeTargets.isEmpty() -> "Play"
        isSeries -> (if (resumable || lastEpisodeProgress != null) "Continue " else "Play ") +
            episodeLabel(episodeTargets[seriesStart].season, episodeTargets[seriesStart].episode)
        resumable -> "Resume  " + formatTime(prog!!.positionMs)
        else -> "Play"
    }
    // False while series details are still loading, because episodeTargets is empty until then,
    // and also when a loaded series has no episodes.
    val playable = !(isSeries && episodeTargets.isEmpty())

    val playReq = remember { FocusRequester() }
    val fallbackReq = remember { FocusRequester() }
    // Reruns when playable flips, so focus moves to Play once the episodes arrive. Until then the
    // favorites button holds focus. Any exception from requestFocus is swallowed.
    LaunchedEffect(playable) { runCatching { if (playable) playReq.requestFocus() else fallbackReq.requestFocus() } }

    // -1 => follow the season that holds the in-progress episode.
    val explicitSeason = remember(item.key) { mutableIntStateOf(-1) }
    // An explicit season wins if one with that number exists. Next comes the season holding the
    // start episode, then the first season, then 0 when there is no series or no season.
    val activeSeason = run {
        val s = series ?: return@run 0
        s.seasons.firstOrNull { it.number == explicitSeason.intValue }?.number
            ?: s.seasons.firstOrNull { season ->
                season.episodes.any { it.id == episodeTargets.getOrNull(seriesStart)?.id }
            }?.number
            ?: s.seasons.firstOrNull()?.number
            ?: 0
    }
    // Holds title, subtitle and option list; while non-null, an ActionMenu overlay is drawn, and
    // dismissing it sets it back to null.
    var episodeMenu by remember { mutableStateOf<Triple<String, String, List<Pair<String, () -> Unit>>>?>(null) }

    // The page lies over the tab it was opened from: the D-pad stays on the page.
    Box(Modifier.fillMaxSize().background(Bg).trapFocus()) {
        // Appears only once details with a backdrop have loaded.
        if (backdrop != null) {
            AsyncImage(
                model = sizedImage(backdrop, "w1280"), contentDescription = null,
                modifier = Modifier.fillMaxSize().alpha(0.35f), contentScale = ContentScale.Crop,
            )
        }
        // The scrim runs from nearly opaque on the left to light on the right, keeping the text
        // column readable over the backdrop.
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    listOf(
                        Color(0xF2080B10),
                        Color(0xB3080B10),
                        Color(0x66080B10),
                    )
                )
            )
        )

        Row(Modifier.fillMaxSize().padding(horizontal = 48.dp, vertical = 36.dp)) {
            // Poster.
            Column(Modifier.width(190.dp)) {
                Box(
                    Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(10.dp)).background(Panel),
                    contentAlignment = Alignment.Center,
                ) {
                    // Without a poster, the first two characters of the title, uppercased, fill
                    // the frame.
                    if (poster != null) RetryImage(sizedImage(poster, "w500"), Modifier.fillMaxSize())
                    else Text(item.title.take(2).uppercase(), color = TextDim, fontSize = 28.sp, fontWeight = FontWeight.Black)
                }
            }
            Spacer(Modifier.width(30.dp))

            Column(Modifier.weight(1f).fillMaxHeight()) {
                Text(
                    item.title, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                // Example: "2019   -   1 h 52 min   -   7.4 / 10   -   Drama". A series adds "1
                // season" or "3 seasons" once loaded, and null parts are skipped.
                val meta = listOfNotNull(
                    item.year?.toString(),
                    minutesText(movie?.durationSecs),
                    rating?.let { String.format("%.1f / 10", it) },
                    genre,
                    if (isSeries && series != null) series.seasons.size.let { "$it season" + (if (it == 1) "" else "s") } else null,
                ).joinToString("   -   ")
                if (meta.isNotEmpty()) Text(
                    meta, color = TextDim, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 4.dp),
                )

                // Audio channels map 2 to "Stereo", 6 to "5.1" and any other count to "N ch", for
                // example "8 ch".
                if (movie?.width != null && movie.height != null) {
                    val vid = listOfNotNull("${movie.width}x${movie.height}", movie.videoCodec?.uppercase(), movie.audioChannels?.let { if (it == 2) "Stereo" else if (it == 6) "5.1" else "$it ch" }).joinToString("  -  ")
                    Text(vid, color = SelnovanCyan, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 2.dp))
                }

                // A series gets fewer plot lines, leaving height for the season row and the
                // episode list.
                if (plot != null) Text(
                    plot, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp, lineHeight = 18.sp,
                    maxLines = if (isSeries) 3 else 6, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 10.dp),
                )

                // Director and cast lines are shown for movies only.
                if (!isSeries) {
                    if (director != null) Text(
                        "Director: $director", color = TextDim, fontSize = 12.sp, maxLines = 1,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    if (cast != null) Text(
                        "Cast: $cast", color = TextDim, fontSize = 12.sp, maxLines = 2,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp),
                    )
                }

                // Only one of the two loads ever runs, so at most one of them can be an error.
                val err = (movieLoad as? Load.Err)?.message ?: (seriesLoad as? Load.Err)?.message
                if (err != null) Text(err, color = Danger, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
                // Shown for a series until its details load or fail.
                if (isSeries && series == null && err == null) Text(
                    "Loading episodes...", color = TextDim, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp),
                )

                Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // A series passes the whole episode queue starting at seriesStart, so playback
                    // can go on into later episodes. A movie is a one-item queue.
                    FocusButton(label = playLabel, modifier = Modifier.focusRequester(playReq), selected = true, enabled = playable) {
                        if (isSeries) ctrl.watch(episodeTargets, seriesStart) else ctrl.watch(listOf(baseTarget), 0)
                    }
                    // Offered only when Play would resume, and it starts the same target from the
                    // beginning.
                    if (resumable) FocusButton(label = "Start over") {
                        if (isSeries) ctrl.watch(episodeTargets, seriesStart, startOver = true) else ctrl.watch(listOf(baseTarget), 0, startOver = true)
                    }
                    val isFav = profile.isVodFavorite(item.key)
                    // This button carries fallbackReq, so it takes focus while Play is disabled.
                    FocusButton(label = if (isFav) "Remove from favorites" else "Add to favorites", modifier = Modifier.focusRequester(fallbackReq)) {
                        ctrl.toggleVodFavorite(item)
                    }
                    FocusButton(label = "Back") { ctrl.vodDetail = null }
                }

                if (isSeries && series != null) {
                    LazyRow(
                        Modifier.padding(top = 14.dp, bottom = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(20.dp),
                    ) {
                        // Season buttons are keyed by number; pressing one pins it through
                        // explicitSeason, overriding the start-episode season.
                        items(series.seasons, key = { it.number }) { season ->
                            FocusButton(
                                label = "Season ${season.number}",
                                selected = season.number == activeSeason,
                            ) { explicitSeason.intValue = season.number }
                        }
                    }
                    // Empty if no season matches, which happens when activeSeason is 0.
                    val seasonEpisodes = series.seasons.firstOrNull { it.number == activeSeason }?.episodes ?: emptyList()
                    val episodeListState = rememberLazyListState()
                    LazyColumn(Modifier.fillMaxWidth().weight(1f), state = episodeListState) {
                        items(items = seasonEpisodes, key = { it.id }) { episode ->
                            val target = episodeTarget(episode)
                            // Position of this episode in the full queue; if it is not found, the
                            // queue starts at index 0.
                            val index = episodeTargets.indexOfFirst { it.key == target.key }.coerceAtLeast(0)
                            val p = profile.progressFor(target.key)
                            val isWatched = p?.finished == true
                            // The subtitle falls back to the series title when the episode has no
                            // plot. Each option captures this row's index and target.
                            val openEpisodeMenu = {
                                episodeMenu = Triple(
                                    "${episodeLabel(episode.season, episode.number)} - ${episode.title}",
                                    episode.plot ?: item.title,
                                    listOf<Pair<String, () -> Unit>>(
                                        "Play" to { ctrl.watch(episodeTargets, index) },
                                        "Start over" to { ctrl.watch(episodeTargets, index, startOver = true) },
                                        if (isWatched) {
                                            // Drops the saved progress rather than setting it to zero.
                                            "Mark as not watched" to { ctrl.updateProfile { it.withoutProgress(target.key) } }
                                        } else {
                                            "Mark as watched" to {
                                                // Position and duration alike, in ms; 40 minutes without a duration.
                                                val ms = (episode.durationSecs ?: (40 * 60)).toLong() * 1000
                                                ctrl.saveProgress(target, ms, ms)
                                            }
                                        },
                                    ),
                                )
                            }
                            // The progress bar is passed only for resumable progress. Clicking a
                            // watched episode replays it from the start.
                            EpisodeRow(episode, if (p?.resumable == true) p.fraction else null, isWatched, openEpisodeMenu) {
                                ctrl.watch(episodeTargets, index, startOver = isWatched)
                            }
                        }
                    }
                }
            }
        }

        // Drawn last in the Box, so the menu lies over the whole page.
        episodeMenu?.let { (title, sub, opts) ->
            ActionMenu(title, sub, opts) { episodeMenu = null }
        }
    }
}

/**
 * Hands onLongClick and onClick to dpadClick. The local focus flag drives the row highlight, the
 * number color, the title weight and whether the plot shows.
 */
@Composable
private fun EpisodeRow(episode: Episode, progress: Float?, watched: Boolean, onLongClick: () -> Unit, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Column(
        Modifier.dpadClick(onLongClick, onClick).onFocusChanged { focused = it.isFocused }.focusable()
            .fillMaxWidth()
            .background(if (focused) Color.White.copy(alpha = 0.10f) else Color.Transparent)
            .padding(horizontal = 12.dp, vertical = 7.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                episode.number.toString(), color = if (focused) SelnovanCyan else TextDim,
                fontSize = 14.sp, fontWeight = FontWeight.Black, modifier = Modifier.width(34.dp),
            )
            Text(
                episode.title, color = Color.White, fontSize = 14.sp,
                fontWeight = if (focused) FontWeight.Black else FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
            )
            minutesText(episode.durationSecs)?.let {
                Text(it, color = TextDim, fontSize = 12.sp, modifier = Modifier.padding(start = 10.dp))
            }
            // The badge shows when the saved progress for this episode is finished.
            if (watched) Text("Watched", color = Color(0xFF00C853), fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 10.dp))
        }
        // The episode plot is shown only on the focused row, keeping the other rows one line high.
        if (focused && episode.plot != null) Text(
            episode.plot!!, color = TextDim, fontSize = 11.sp, maxLines = 2,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 34.dp, top = 2.dp),
        )
        // The bar is hidden at 0 and at 1 and above, as well as when no fraction is given.
        if (progress != null && progress > 0f && progress < 1f) {
            Box(Modifier.padding(start = 34.dp, top = 4.dp).fillMaxWidth().height(3.dp).background(Color.White.copy(alpha = 0.12f))) {
                // The fill is that fraction of the track width: 0.25 fills a quarter.
                Box(Modifier.fillMaxWidth(progress).fillMaxHeight().background(SelnovanCyan))
            }
        }
    }
}
