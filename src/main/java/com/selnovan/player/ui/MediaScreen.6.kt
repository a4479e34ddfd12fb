package com.selnovan.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnovan.engine.LocalListing
import com.selnovan.engine.LocalSource
import com.selnovan.player.AppController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The FolderBrowser composable keeps a stack of folders, loads the listing of
// the current folder and shows either a message or the entries in a grid or a list.
@Composable
private fun FolderBrowser(controller: AppController, source: LocalSource) {
    // Without a profile nothing is rendered at all.
    val profile = controller.profile ?: return
    // The whole browse state is keyed to the OPENED SOURCE, so switching
    // sources always starts at that source's root -- never a stale folder
    // carried over from whatever was viewed before.
    val srcId = source.id
    // Path as (id, label) pairs; the labels form the breadcrumb.
    val path = remember(srcId) {
        mutableStateOf(listOf("0" to source.name))
    }
    // Re-listing after a failed attempt: a counter is part of the load key.
    val reload = remember { mutableIntStateOf(0) }
    // Android's Back removes a folder instead of leaving the screen -- while we
    // ARE in a folder. At the root the system Back must keep its normal meaning.
    BackHandler(enabled = path.value.size > 1) { path.value = path.value.dropLast(1) }
    // The path is never empty because Back only drops while it holds more than the root, so last()
    // always has an element.
    val current = path.value.last()
    // A change to the source, the folder id or the reload counter restarts this load. Bumping the
    // counter re-lists the same folder after an error.
    val loaded by produceState<Load<LocalListing>>(Load.Loading, srcId, current.first, reload.intValue) {
        // produceState keeps its value across key changes, so it is reset to Loading first;
        // otherwise the previous folder's listing or error would stay on screen while the new
        // folder loads.
        value = Load.Loading
        value = try {
            val listing = withContext(Dispatchers.IO) {
                // Listing is done off the main thread.
                loadFolder(source, current)
            }
            Load.Ok(listing)
        } catch (e: Exception) {
            Load.Err(e.message ?: "Could not open this folder.")
        }
    }
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(path.value.joinToString("  >  ") { it.second }, color = textDim, fontSize = 12.sp, maxLines = 1)
        when (val l = loaded) {
            Load.Loading -> Note("Opening...")
            is Load.Err -> Column(modifier = Modifier.padding(top = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                Text(l.message, color = danger, fontSize = 14.sp)
                Spacer(Modifier.height(12.dp))
                FocusButton("Try again", onClick = { reload.intValue += 1 })
            }
            is Load.Ok -> {
                val ok = (l as Load.Ok<LocalListing>).value
                val entries = ok.entries
                // Only non-folder video and audio entries are collected here, and the same list is
                // passed to every row.
                val videos = entries.filter { !it.isFolder && (it.media == "video" || it.media == "audio") }
                if (entries.isEmpty()) Note("This folder is empty.")
                // When at least half of the entries carry art (Plex/Jellyfin
                // folders), render an adaptive poster grid instead of one wide
                // list row per item.
                val posterGrid = (source.kind == "jellyfin" || source.kind == "plex") && entries.size >= 3 &&
                    entries.count { it.thumbUrl != null } * 2 >= entries.size
                // The grid needs at least 3 entries, and thumbed entries times 2 must reach the
                // total. With 5 entries, 3 thumbs give 6 >= 5 and a grid, while 2 thumbs give 4 <
                // 5 and a list.
                if (posterGrid) {
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(130.dp),
                        modifier = Modifier.fillMaxSize().padding(top = 6.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Entry ids serve as lazy keys and must be unique within one listing,
                        // because Compose rejects duplicate keys.
                        items(entries.size, key = { entries[it].id }) { index ->
                            FolderEntry(index, entries, profile, source, path, controller, videos)
                        }
                    }
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        items(entries.size, key = { entries[it].id }) { index ->
                            FolderEntry(index, entries, profile, source, path, controller, videos)
                        }
                    }
                }
            }
        }
    }
}
