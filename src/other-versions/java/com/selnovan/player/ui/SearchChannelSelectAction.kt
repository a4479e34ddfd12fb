/*
 * Click handler for a channel tile: it stores the channel's key so focus can come back to that
 * tile, then opens the channel's menu.
 */
package com.selnovan.player.ui

import androidx.compose.runtime.MutableState
import com.selnovan.engine.SortedChannel
import com.selnovan.player.key

internal class SearchChannelSelectAction(
    private val ch: SortedChannel,
    private val restoreKey: MutableState<String>,
    private val menu: MutableState<SortedChannel?>
) : () -> Unit {
    override fun invoke() { restoreKey.value = ch.key(); menu.value = ch }
}
