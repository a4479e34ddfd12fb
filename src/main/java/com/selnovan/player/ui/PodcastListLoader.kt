package com.selnovan.player.ui

import com.selnovan.engine.ContentLanguages
import com.selnovan.engine.Podcast
import com.selnovan.engine.PodcastDirectory
import java.util.Locale

/**
 * Top podcasts for the countries of the given languages, or for the device's
 * country when no language is given.
 */
internal suspend fun popularShows(langs: Set<String>): List<Podcast> =
    if (langs.isNotEmpty()) PodcastDirectory.topCountries(ContentLanguages.countriesOf(langs))
    else PodcastDirectory.top(Locale.getDefault().country)
