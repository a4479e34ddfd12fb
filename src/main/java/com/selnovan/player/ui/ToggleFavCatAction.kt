package com.selnovan.player.ui

import com.selnovan.engine.VodCategory
import com.selnovan.player.AppController

internal class ToggleFavCatAction(
    private val ctrl: AppController,
    private val category: VodCategory,
) : () -> Unit {
    override fun invoke() {
        // The controller applies ToggleFavCatUpdate and says what changed.
        ctrl.toggleVodFavCat(category.kind, category)
    }
}
