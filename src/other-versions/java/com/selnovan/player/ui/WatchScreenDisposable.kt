/*
 * When the effect leaves composition, dispose passes the last position array, controller and watch
 * target to save.
 */
package com.selnovan.player.ui

import androidx.compose.runtime.DisposableEffectResult

import com.selnovan.player.AppController
import com.selnovan.player.WatchTarget

/** يحفظ آخر موضع حين تخرج من الشاشة. */
class WatchScreenDisposable(
    private val last: LongArray,
    private val ctrl: AppController,
    private val t: WatchTarget,
) : DisposableEffectResult {
    override fun dispose() {
        save(last, ctrl, t)
    }
}
