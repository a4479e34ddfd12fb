/*
 * Loads top shows for the first element of the chosen country pair, or for "us" when the pair is
 * null.
 */
package com.selnovan.player.ui

import com.selnovan.engine.Podcast
import com.selnovan.engine.PodcastDirectory

internal suspend fun countryShows(country: Pair<String, String>?): List<Podcast> {
    return PodcastDirectory.top(country?.first ?: "us")
}
