/*
 * Starts playback of a feed's loaded episodes. Each episode becomes a target through
 * feedEpisodeTarget, and playback begins at the clicked episode.
 */
package com.selnovan.player.ui

import com.selnovan.engine.Podcast
import com.selnovan.engine.PodcastEpisode
import com.selnovan.player.AppController

internal class WatchEpisodeAction(
    private val ctrl: AppController,
    private val load: Load<List<PodcastEpisode>>,
    private val episode: PodcastEpisode,
    private val kind: String,
    private val feed: Podcast,
) : () -> Unit {
    override fun invoke() {
        // load must be Load.Ok or the cast throws, and indexOf returns -1 if the episode is not in
        // the loaded list.
        ctrl.watch(
            (load as Load.Ok).value.map { feedEpisodeTarget(kind, feed, it) },
            (load as Load.Ok).value.indexOf(episode),
        )
    }
}
