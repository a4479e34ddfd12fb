/*
 * Switches the controller's live mode, then clears the live group key by setting it to null.
 */
package com.selnovan.player.ui

import com.selnovan.player.AppController
import com.selnovan.player.GroupMode

private class SetLiveModeAction(
    private val ctrl: AppController,
    private val mode: GroupMode,
) : Function0<Unit> {
    override fun invoke() {
        ctrl.setLiveMode(mode)
        ctrl.setLiveGroupKey(null)
        return
    }
}
