package com.selnovan.player.ui

import androidx.compose.runtime.MutableState

import com.selnovan.engine.Podcast
import com.selnovan.engine.PodcastDirectory
import com.selnovan.player.AppController

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun linkPanelAdd(
    controller: AppController,
    onAdded: (Podcast) -> Unit,
    addressState: MutableState<String>,
    errorState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    try {
        // The feed address is read on the IO dispatcher, off the caller's thread.
        val feed = withContext(Dispatchers.IO) {
            PodcastDirectory.fromFeedUrl(linkPanelAddress(addressState))
        }
        // A feed already subscribed by id is left as it is, but onAdded still runs.
        if (controller.config.podcastSubs.none { it.id == feed.id }) {
            controller.toggleSubscription(feed)
        }
        onAdded(feed)
    } catch (e: Exception) {
        // Used when the exception has no message.
        setLinkPanelError(errorState, e.message ?: "Could not read this address.")
    }
    // Runs after success or a caught failure, so busy is cleared either way.
    setLinkPanelBusy(busyState, false)
}
