/*
 * Opens a channel's action menu: stores a restore id built from the channel key, then publishes a
 * menu spec listing channelActions.
 */
package com.selnovan.player.ui

import androidx.compose.runtime.MutableState

import com.selnovan.engine.SortedChannel
import com.selnovan.player.AppController
import com.selnovan.player.key

private class ChannelMenuAction(
    private val channel: SortedChannel,
    private val ctrl: AppController,
    private val restoreIdState: MutableState<String>,
    private val menuState: MutableState<MenuSpec>,
) : Function0<Unit> {
    override fun invoke() {
        restoreIdState.value = "t:${key(channel)}"
        // Subtitle drops a null country and a blank category; with only category News it is just
        // News.
        menuState.value = MenuSpec(
            title = channel.name,
            sub = listOfNotNull(channel.country?.name, channel.categoryName.ifBlank { null })
                .joinToString("  -  "),
            items = channelActions(ctrl, channel),
        )
        return
    }
}
