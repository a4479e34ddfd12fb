/*
 * Looks up a UPnP device by the typed address on the IO dispatcher, then updates shared Compose
 * state: on success it registers the source and clears the address, and on failure it sets a
 * message.
 */
package com.selnovan.player.ui

import androidx.compose.runtime.MutableState
import com.selnovan.engine.LocalSource
import com.selnovan.engine.Upnp
import com.selnovan.player.AppController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addUpnpSource(
    address: MutableState<String>,
    busy: MutableState<Boolean>,
    ctrl: AppController,
    onAdded: (LocalSource) -> Unit,
    message: MutableState<String>
) {
    val result = withContext(Dispatchers.IO) {
        runCatching { Upnp.describeByAddress(address.value) }
    }
    // Reset before branching, so both outcomes end the busy state.
    busy.value = false
    result.onSuccess {
        ctrl.addLocalSource(it)
        address.value = ""
        onAdded(it)
    }
    val failure = result.exceptionOrNull()
    if (failure != null) message.value = failure.message ?: "Could not reach that device."
}
