/*
 * Draws one episode row of a feed list. It builds a detail line from the episode's date, length
 * and saved progress. The row is a SettingRow that starts playback when clicked.
 */
package com.selnovan.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.selnovan.engine.Podcast
import com.selnovan.engine.PodcastEpisode
import com.selnovan.engine.Profile
import com.selnovan.player.AppController
import com.selnovan.player.formatTime

class FeedEpisodeRow(
    private val items: List<Any?>,
    private val profile: Profile,
    private val kind: String,
    private val feed: Podcast,
    private val ctrl: AppController,
    private val load: Load<List<PodcastEpisode>>,
) {
    @Composable fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the item at this index is not a PodcastEpisode.
        val episode = items[index] as PodcastEpisode
        // The progress key is kind, feed id and episode id joined by colons, e.g. "podcast:f1:e9".
        val progress = profile.progressFor("$kind:${feed.id}:${episode.id}")
        val title = episode.title
        // A part is dropped when the date is blank, the duration is 0 or less, or the progress is
        // not resumable or not finished. For example, 90 seconds becomes 90000 ms before
        // formatting.
        val info = listOfNotNull(
            episode.published.ifBlank { null },
            if (episode.durationSecs > 0) formatTime(episode.durationSecs * 1000L) else null,
            progress?.takeIf { it.resumable }?.positionMs?.let { "stopped at ${formatTime(it)}" },
            "played".takeIf { progress?.finished == true },
        ).joinToString("   -   ")
        // An empty detail line becomes null, so the row shows no info text.
        val info0 = info.ifEmpty { null }
        // Keeps the same action instance across recompositions until ctrl, load, kind, feed or
        // episode changes.
        val resolve = remember(ctrl, load, kind, feed, episode) {
            WatchEpisodeAction(ctrl, load, episode, kind, feed)
        }
        SettingRow(
            title = title,
            info = info0,
            onClick = resolve,
        )
    }
}
