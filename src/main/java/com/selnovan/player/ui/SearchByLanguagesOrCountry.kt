/*
 * Returns stations for the chosen languages, else for the device's country, else ordered by votes.
 */
package com.selnovan.player.ui

import com.selnovan.engine.RadioBrowser
import com.selnovan.engine.RadioStation
import java.util.Locale

internal suspend fun popularStations(langs: Set<String>): List<RadioStation> {
    if (langs.isNotEmpty()) return RadioBrowser.searchLanguages(langs)
    val country = Locale.getDefault().country
    // Only a two-letter country code is searched; any other value falls through to the
    // vote-ordered search.
    val local = if (country.length == 2) RadioBrowser.search(countryCode = country) else emptyList()
    return local.ifEmpty { RadioBrowser.search(order = "votes") }
}
