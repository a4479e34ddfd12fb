/*
 * Renders one list row per index. It finds the entry, loads saved progress for files, and joins up
 * to five facts into a caption. It then shows a SettingRow whose click gives the entry and the
 * shared folder stack to openFolderBrowser.
 */
package com.selnovan.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selnovan.engine.LocalEntry
import com.selnovan.engine.LocalSource
import com.selnovan.engine.Profile
import com.selnovan.player.AppController
import com.selnovan.player.formatTime
import kotlin.Pair

/**
 * Content lambda for folder browser LazyColumn items.
 */
internal class FolderBrowserListContent(
    private val items: List<LocalEntry>,
    private val profile: Profile,
    private val source: LocalSource,
    private val stack: MutableState<List<Pair<String, String>>>,
    private val ctrl: AppController,
    private val playable: List<LocalEntry>,
    private val entries: List<LocalEntry>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        val prog = if (entry.isFolder) null else profile.progressFor("local:${source.id}:${entry.id}")
        // Video files get no prefix. Any media value other than "video" or "audio" falls through
        // to the picture prefix.
        val glyph = if (entry.isFolder) "[folder]  " else when (entry.media) {
            "video" -> ""
            "audio" -> "[music]  "
            else -> "[picture]  "
        }
        val size = entry.sizeBytes?.let {
            // Sizes over 1,000,000,000 bytes show as decimal gigabytes to one place, so
            // 2,500,000,000 becomes "2.5 GB". Smaller sizes show as whole megabytes with integer
            // division, so 999,999 bytes shows "0 MB".
            if (it > 1_000_000_000L) "%.1f GB".format(it / 1_000_000_000.0)
            else "%d MB".format(it / 1_000_000L)
        }
        val count = entry.childCount?.let { "$it item${if (it == 1) "" else "s"}" }
        val resume = prog?.takeIf { it.resumable }?.let { "stopped at ${formatTime(it.positionMs)}" }
        val watched = if (prog?.finished == true) "watched" else null
        // Absent facts drop out of the caption. If none remain, meta is null rather than an empty
        // string.
        val meta = listOfNotNull(
            entry.durationSecs?.let { formatTime(it * 1000L) },
            size,
            count,
            resume,
            watched,
        ).joinToString("   -   ").ifEmpty { null }
        SettingRow("$glyph${entry.title}", meta = meta,
            onClick = { openFolderBrowser(ctrl, playable, entries, stack, source, entry) })
    }
}
