/*
 * Marks the given channel as focused by writing it into the shared focused-channel state.
 */
package com.selnovan.player.ui

import androidx.compose.runtime.MutableState

import com.selnovan.engine.SortedChannel

private class FocusChannelAction(
    private val channel: SortedChannel,
    private val focusedChState: MutableState<SortedChannel?>,
) : Function0<Unit> {
    override fun invoke() {
        focusedChState.value = channel
        return
    }
}
