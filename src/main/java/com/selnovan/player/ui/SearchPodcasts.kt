/*
 * Passes the submitted text unchanged to PodcastDirectory.search and returns its list of shows.
 */
package com.selnovan.player.ui

import com.selnovan.engine.Podcast
import com.selnovan.engine.PodcastDirectory

internal suspend fun searchShows(submitted: String): List<Podcast> {
    return PodcastDirectory.search(submitted)
}
