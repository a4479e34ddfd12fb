package com.selnovan.player.ui

import androidx.compose.runtime.MutableState
import com.selnovan.engine.LocalEntry
import com.selnovan.engine.LocalSource
import com.selnovan.player.AppController
import com.selnovan.player.PictureItem
import com.selnovan.player.WatchTarget

/**
 * Builds the playback target for one entry of a local source. Plex sources get no
 * thumbnail; a missing URL becomes empty and a missing duration becomes zero.
 */
private fun folderBrowserTarget(source: LocalSource, entry: LocalEntry): WatchTarget =
    WatchTarget(
        "local:${source.id}:${entry.id}",
        entry.title,
        source.name,
        if (source.kind == "plex") null else entry.thumbUrl,
        "local",
        url = entry.url ?: "",
        durationMs = (entry.durationSecs ?: 0) * 1000L,
    )

/**
 * Opens a folder browser entry: folders are pushed onto the breadcrumb [trail],
 * video and audio start playback over [playable], images open a picture viewer over
 * the images in [entries], and anything else only shows a toast.
 */
private fun folderBrowserOpen(
    controller: AppController,
    playable: List<LocalEntry>,
    entries: List<LocalEntry>,
    trail: MutableState<List<Pair<String, String>>>,
    source: LocalSource,
    entry: LocalEntry,
) {
    if (entry.isFolder) {
        // Assigning a new list, rather than mutating, is what makes Compose see the change.
        trail.value = trail.value + (entry.id to entry.title)
        return
    }
    when (entry.media) {
        "video", "audio" -> {
            val targets = playable.map { folderBrowserTarget(source, it) }
            // The index is looked up in `playable`, the same list `targets` was mapped from, so
            // positions line up.
            val index = playable.indexOfFirst { it.id == entry.id }
            controller.watch(targets, index)
        }
        "image" -> {
            // Images without a URL are dropped here, which is what keeps the `!!` below from
            // throwing.
            val images = entries.filter { it.media == "image" && it.url != null }
            val pictures = images.map { PictureItem(it.title, it.url!!) }
            val index = images.indexOfFirst { it.id == entry.id }
            // A tapped image with no URL is filtered out and gives -1, so the viewer opens at the
            // first image instead.
            controller.openPictures(pictures, index.coerceAtLeast(0))
        }
        else -> controller.toast("This kind of file cannot be played")
    }
}
