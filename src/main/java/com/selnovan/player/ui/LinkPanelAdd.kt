/*
 * Adds a podcast from a typed feed address. The feed is read on the IO dispatcher, subscribed to
 * if it is new, and then handed to onAdded. Any failure is reported as a message through setError.
 */
package com.selnovan.player.ui

import com.selnovan.engine.Podcast
import com.selnovan.engine.PodcastDirectory
import com.selnovan.player.AppController

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addFromLink(
    controller: AppController,
    link: String,
    onAdded: (Podcast) -> Unit,
    setError: (String?) -> Unit,
    setBusy: (Boolean) -> Unit,
) {
    try {
        val feed = withContext(Dispatchers.IO) {
            PodcastDirectory.fromFeedUrl(link)
        }
        // toggleSubscription runs only when no subscription has this id, so a feed that is already
        // subscribed is never toggled off.
        if (controller.config.podcastSubs.none { it.id == feed.id }) {
            controller.toggleSubscription(feed)
        }
        onAdded(feed)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        setError(e.message ?: "Could not read this address.")
    }
    setBusy(false)
}
