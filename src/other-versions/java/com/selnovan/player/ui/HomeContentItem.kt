/*
 * Renders the WatchProgress at an index as a ContinueCard, serving as an index-based body for
 * lazy-list items.
 */
package com.selnovan.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selnovan.engine.WatchProgress
import com.selnovan.player.AppController
import com.selnovan.player.toTarget

private class HomeContentItem(private val items: List<WatchProgress>, private val ctrl: AppController) :
    @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        val it = items[index]
        // A tap passes a one-target list to ctrl.watch, starting at index 0.
        ContinueCard(it) { ctrl.watch(listOf(it.toTarget()), 0) }
    }
}
