package com.selnovan.player.ui

import androidx.compose.runtime.DisposableEffectResult

import com.selnovan.player.AppController
import com.selnovan.player.PlaybackManager
import com.selnovan.player.Screen

private class PlayerStopOnDispose(
    private val ctrl: AppController,
    private val playback: PlaybackManager,
) : DisposableEffectResult {
    override fun dispose() {
        // Keep playback running only when leaving for the player screen
        if (ctrl.screen !is Screen.Player) playback.stop()
        return
    }
}
