/*
 * Clears SettingsEntry.attached when the owning disposable effect leaves composition.
 */
package com.selnovan.player.ui

import androidx.compose.runtime.DisposableEffectResult

class AttachedDisposable : DisposableEffectResult {
    override fun dispose() {
        SettingsEntry.attached = false
    }
}
