/*
 * Starts playback of the whole result list at position i, so i must be a valid index into results.
 */
package com.selnovan.player.ui

import com.selnovan.engine.SortedChannel
import com.selnovan.player.AppController

internal class SearchResultPlayAction(
    private val ctrl: AppController,
    private val results: List<SortedChannel>,
    private val i: Int
) : () -> Unit {
    override fun invoke() { ctrl.play(results, i) }
}
