/*
 * Gets the newest episodes for the given subscriptions from PodcastDirectory, each paired with the
 * podcast it belongs to.
 */
package com.selnovan.player.ui

import com.selnovan.engine.Podcast
import com.selnovan.engine.PodcastDirectory
import com.selnovan.engine.PodcastEpisode

import kotlin.Pair

internal suspend fun newEpisodes(subs: List<Podcast>): List<Pair<Podcast, PodcastEpisode>> =
    PodcastDirectory.latest(subs)
