/*
 * Loads top shows for a category, scoped either by the device locale's country or by countries
 * derived from the chosen content languages.
 */
package com.selnovan.player.ui

import com.selnovan.engine.ContentLanguages
import com.selnovan.engine.Podcast
import com.selnovan.engine.PodcastDirectory
import java.util.Locale

internal suspend fun categoryShows(
    langs: Set<String>,
    category: Pair<String, Int?>?
): List<Podcast> {
    // A null category and a category whose Int is null both pass null as the number.
    val num = category?.second
    // An empty language set falls back to Locale.getDefault().country; otherwise the countries
    // from ContentLanguages.countriesOf(langs) go to topCountries.
    return if (langs.isEmpty()) PodcastDirectory.top(Locale.getDefault().country, num) else PodcastDirectory.topCountries(ContentLanguages.countriesOf(langs), num)
}
