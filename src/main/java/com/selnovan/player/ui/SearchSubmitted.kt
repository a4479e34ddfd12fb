/*
 * Searches stations by name, passing the submitted text through unchanged.
 */
package com.selnovan.player.ui

import com.selnovan.engine.RadioBrowser
import com.selnovan.engine.RadioStation

internal suspend fun searchStations(submitted: String): List<RadioStation> =
    RadioBrowser.search(name = submitted)
