/*
 * Stores this group's key under the given kind in the controller's vodGroupKey, overwriting the
 * entry kept there before for that kind.
 */
package com.selnovan.player.ui

import com.selnovan.engine.VodGroup
import com.selnovan.engine.VodKind
import com.selnovan.player.AppController

internal class RememberGroupKey(
    private val ctrl: AppController,
    private val kind: VodKind,
    private val group: VodGroup,
) : () -> Unit {
    override fun invoke() {
        ctrl.vodGroupKey[kind] = group.key
    }
}
