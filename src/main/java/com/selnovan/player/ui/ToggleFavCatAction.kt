package com.selnovan.player.ui

import com.selnovan.engine.VodCategory
import com.selnovan.player.AppController

internal class ToggleFavCatAction(
    private val ctrl: AppController,
    private val category: VodCategory,
) : () -> Unit {
    override fun invoke() {
        // Passes a Profile transform to updateProfile rather than mutating state directly.
        ctrl.updateProfile(ToggleFavCatUpdate(category))
    }
}
