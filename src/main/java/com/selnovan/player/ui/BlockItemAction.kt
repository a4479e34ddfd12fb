/*
 * Blocks one item: it passes BlockItemUpdate to the controller's profile update rather than to the
 * block rules, then toasts the title.
 */
package com.selnovan.player.ui

import com.selnovan.engine.VodItem
import com.selnovan.player.AppController

internal class BlockItemAction(
    private val ctrl: AppController,
    private val item: VodItem,
) : () -> Unit {
    override fun invoke() {
        ctrl.updateProfile(BlockItemUpdate(item))
        ctrl.toast("Blocked \"${item.title}\" - undo in Settings > Live TV > Blocked items")
    }
}
