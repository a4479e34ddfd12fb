package com.selnovan.player.ui

import androidx.compose.runtime.DisposableEffectResult
import com.selnovan.player.AppController

/** Locks the parental controls again when disposed. */
class ParentUnlockDisposable(
    private val controller: AppController
) : DisposableEffectResult {
    /**
     * Runs when the owning effect leaves composition or restarts, relocking parental controls.
     */
    override fun dispose() {
        controller.setParentUnlocked(false)
    }
}
