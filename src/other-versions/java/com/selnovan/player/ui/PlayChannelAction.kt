/*
 * Starts playback of the channel at index within the shown list through the controller.
 */
package com.selnovan.player.ui

import com.selnovan.engine.SortedChannel
import com.selnovan.player.AppController

private class PlayChannelAction(
    private val ctrl: AppController,
    private val shown: List<SortedChannel>,
    private val index: Int,
) : Function0<Unit> {
    override fun invoke() {
        ctrl.play(shown, index)
        return
    }
}
