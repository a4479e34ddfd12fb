/*
 * Fetches a feed's episode list from PodcastDirectory, suspending until it returns.
 */
package com.selnovan.player.ui

import com.selnovan.engine.Podcast
import com.selnovan.engine.PodcastDirectory
import com.selnovan.engine.PodcastEpisode

internal suspend fun loadEpisodes(feed: Podcast): List<PodcastEpisode> =
    PodcastDirectory.episodes(feed)
