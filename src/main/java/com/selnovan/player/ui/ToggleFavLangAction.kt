/*
 * Toggles a language group's favorite state by passing ToggleFavLangUpdate with key lk to the
 * controller's profile update.
 */
package com.selnovan.player.ui

import com.selnovan.player.AppController

internal class ToggleFavLangAction(
    private val ctrl: AppController,
    private val lk: String,
) : () -> Unit {
    override fun invoke() {
        ctrl.updateProfile(ToggleFavLangUpdate(lk))
    }
}
