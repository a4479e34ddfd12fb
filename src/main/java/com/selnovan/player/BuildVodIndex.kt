/*
 * Loads one VOD kind from each provider in turn, gathers all items, indexes them, and publishes
 * Building, Ready or Failed into the controller's vodIndex map.
 */
package com.selnovan.player

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Builds the searchable index of one VOD kind from every given provider. */
internal suspend fun buildVodIndex(
    providers: List<com.selnovan.engine.ProviderConfig>,
    controller: AppController,
    kind: com.selnovan.engine.VodKind,
) {
    try {
        val all = java.util.ArrayList<com.selnovan.engine.VodItem>()
        // Each provider starts with a Building state of unknown progress, which loadVodItems then
        // updates as bytes arrive.
        providers.forEachIndexed { index, provider ->
            controller.vodIndex[kind] =
                AppController.VodIndexState.Building("Preparing ${kind.label.lowercase()} search...", null)
            val items = withContext(Dispatchers.IO) { loadVodItems(controller, provider, kind, index, providers) }
            all.addAll(items)
        }
        // Deduplication and index building run off the main thread.
        val search = withContext(Dispatchers.Default) { buildSearchIndex(all) }
        controller.vodIndex[kind] = AppController.VodIndexState.Ready(search)
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than recorded as Failed.
        throw e
    } catch (e: Exception) {
        controller.vodIndex[kind] = AppController.VodIndexState.Failed(AppController.friendly(e))
    } finally {
        // Runs on success, failure and cancellation, so the kind's job entry is always removed.
        controller.vodIndexJobs.remove(kind)
    }
}
