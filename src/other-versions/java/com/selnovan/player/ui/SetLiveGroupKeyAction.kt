/*
 * Passes the group's key to the controller as the live group key.
 */
package com.selnovan.player.ui

import com.selnovan.player.AppController

private class SetLiveGroupKeyAction(
    private val ctrl: AppController,
    private val group: Group,
) : Function0<Unit> {
    override fun invoke() {
        ctrl.setLiveGroupKey(group.key)
        return
    }
}
