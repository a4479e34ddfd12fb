/*
 * Hands the favorite toggle for one item straight to the controller's toggleVodFavorite, without
 * building an update object of its own.
 */
package com.selnovan.player.ui

import com.selnovan.engine.VodItem
import com.selnovan.player.AppController

internal class ToggleItemFavAction(
    private val ctrl: AppController,
    private val item: VodItem,
) : () -> Unit {
    override fun invoke() {
        ctrl.toggleVodFavorite(item)
    }
}
