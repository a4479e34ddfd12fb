package com.selnovan.player.ui

import androidx.compose.runtime.MutableState
import com.selnovan.engine.LocalSource
import com.selnovan.player.AppController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves a shared source once its check passes; otherwise shows the problem.
 * A Jellyfin source with a blank name takes the server's own name.
 */
suspend fun addSharedSource(
    kind: String,
    src: LocalSource,
    ctrl: AppController,
    onAdded: (LocalSource) -> Unit,
    busy: MutableState<Boolean>,
    name: MutableState<String>,
    error: MutableState<String?>,
) {
    val problem = withContext(Dispatchers.IO) { checkSource(src) }
    // Busy is cleared before the result is checked, so it resets on both paths; the server-name
    // lookup below runs without it.
    busy.value = false
    if (problem != null) {
        error.value = problem
        return
    }
    val source = if (kind == "jellyfin" && name.value.isBlank()) {
        val serverName = withContext(Dispatchers.IO) { fetchServerName(src) }
        // A failed lookup keeps the blank name rather than blocking the save.
        if (serverName != null) src.copy(name = serverName) else src
    } else {
        src
    }
    ctrl.addLocalSource(source)
    onAdded(source)
}
