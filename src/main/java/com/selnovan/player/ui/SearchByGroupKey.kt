/*
 * Looks up stations using the group's key as the country code, or an empty string when the group
 * or key is null.
 */
package com.selnovan.player.ui

import com.selnovan.engine.RadioBrowser
import com.selnovan.engine.RadioGroup
import com.selnovan.engine.RadioStation

internal suspend fun countryStations(group: RadioGroup?): List<RadioStation> =
    RadioBrowser.search(
        countryCode = group?.key.orEmpty(),
    )
