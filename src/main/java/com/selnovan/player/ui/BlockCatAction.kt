/*
 * Blocks one category when run as a menu action: it hands BlockCatUpdate to the controller's block
 * rules, then toasts where to undo it.
 */
package com.selnovan.player.ui

import com.selnovan.engine.VodCategory
import com.selnovan.player.AppController

internal class BlockCatAction(
    private val ctrl: AppController,
    private val category: VodCategory,
) : () -> Unit {
    override fun invoke() {
        ctrl.updateBlocks(BlockCatUpdate(category))
        ctrl.toast("Blocked \"${category.name}\" - undo in Settings > Live TV > Blocked items")
    }
}
