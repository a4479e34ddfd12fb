/*
 * Blocks a language group by passing BlockLangUpdate with the caller's precomputed key lk to the
 * profile update. The toast shows the group's title, not lk.
 */
package com.selnovan.player.ui

import com.selnovan.engine.VodGroup
import com.selnovan.player.AppController

internal class BlockLangAction(
    private val ctrl: AppController,
    private val group: VodGroup,
    private val lk: String,
) : () -> Unit {
    override fun invoke() {
        ctrl.updateProfile(BlockLangUpdate(lk))
        ctrl.toast("Blocked \"${group.title}\" - undo in Settings > Live TV > Blocked items")
    }
}
