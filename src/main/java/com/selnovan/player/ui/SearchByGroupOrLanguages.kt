/*
 * Fetches stations tagged with the group's key, limited to the given languages when any are set.
 */
package com.selnovan.player.ui

import com.selnovan.engine.RadioBrowser
import com.selnovan.engine.RadioGroup
import com.selnovan.engine.RadioStation

internal suspend fun genreStations(
    langs: Set<String>,
    group: RadioGroup?,
): List<RadioStation> = if (langs.isNotEmpty()) {
    RadioBrowser.searchLanguages(langs, tag = group?.key.orEmpty())
} else {
    RadioBrowser.search(tag = group?.key.orEmpty())
}
