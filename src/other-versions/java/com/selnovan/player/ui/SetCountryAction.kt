/*
 * A click action holding one country pair; when run, it passes that pair and the shared state to
 * setPodcastCountry.
 */
package com.selnovan.player.ui

import androidx.compose.runtime.MutableState

import kotlin.Pair

internal class SetCountryAction(
    private val c: Pair<String, String>,
    private val countryState: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        setPodcastCountry(countryState, c)
    }
}
