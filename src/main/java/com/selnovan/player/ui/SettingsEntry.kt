package com.selnovan.player.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester

/** Focus requester for the settings screen entry, and whether it is attached. */
object SettingsEntry {
    val requester = FocusRequester()
    /**
     * Backed by Compose state, so composables reading this recompose when attachment changes.
     */
    var attached by mutableStateOf(false)
}
