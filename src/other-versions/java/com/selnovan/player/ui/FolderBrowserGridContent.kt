/*
 * Renders one grid cell per index. It looks up the entry and, for files only, reads its saved
 * progress under a key built from the source id and entry id. It builds a short caption and passes
 * both to EntryPoster, with a click handler that gives the entry and the shared folder stack to
 * openFolderBrowser.
 */
package com.selnovan.player.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selnovan.engine.LocalEntry
import com.selnovan.engine.LocalSource
import com.selnovan.engine.Profile
import com.selnovan.player.AppController
import com.selnovan.player.formatTime
import kotlin.Pair

/**
 * Content lambda for folder browser LazyVerticalGrid items.
 */
internal class FolderBrowserGridContent(
    private val items: List<LocalEntry>,
    private val profile: Profile,
    private val source: LocalSource,
    private val stack: MutableState<List<Pair<String, String>>>,
    private val ctrl: AppController,
    private val playable: List<LocalEntry>,
    private val entries: List<LocalEntry>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val entry = items[index]
        val prog = if (entry.isFolder) null else profile.progressFor("local:${source.id}:${entry.id}")
        // Progress shows only once playback has moved or finished, and a finished item always
        // shows full: a fraction of 0.97 marked finished becomes 1.
        val progressFraction = prog?.takeIf { it.positionMs > 0 || it.finished }?.let {
            if (it.finished) 1f else it.fraction
        }
        val meta = when {
            // Files show their duration, with seconds scaled to milliseconds for formatTime.
            // Folders show a count instead, such as "1 item" or "3 items".
            !entry.isFolder -> entry.durationSecs?.let { formatTime(it * 1000L) }
            else -> entry.childCount?.let { "$it item${if (it == 1) "" else "s"}" }
        }
        EntryPoster(entry, progressFraction, meta) { openFolderBrowser(ctrl, playable, entries, stack, source, entry) }
    }
}
