/*
 * Runs UPnP discovery on the IO dispatcher, then publishes the servers, clears the scanning flag,
 * and shows a hint only when the list is empty.
 */
package com.selnovan.player.ui

import androidx.compose.runtime.MutableState
import com.selnovan.engine.LocalSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs a UPnP discovery and publishes the results and a status message. */
suspend fun scanUpnp(
    found: MutableState<List<LocalSource>>,
    scanning: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    val servers = withContext(Dispatchers.IO) { discoverUpnp() }
    found.value = servers
    scanning.value = false
    // A non-empty result sets the message to null, clearing any earlier hint.
    message.value = if (servers.isEmpty()) "Nothing found. Check that media sharing is on, or add the device by its address below." else null
}
