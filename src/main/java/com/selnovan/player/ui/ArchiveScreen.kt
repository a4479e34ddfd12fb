/*
 * Lets the user browse an archive: the left panel chooses a curated section or free-text search,
 * and the right pane lists that choice's items, or an opened item's files. ArchiveScreen holds all
 * navigation state (section, opened item, typed and submitted query, retry counter) and passes it
 * down; the child lists report changes back through callbacks. Each list loads on the IO
 * dispatcher through produceState and shows Loading, an error with "Try again", or the results.
 * Choosing a file hands every file of the item to the controller, which plays them starting from
 * that one.
 */
package com.selnovan.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnovan.engine.ArchiveFile
import com.selnovan.engine.ArchiveItem
import com.selnovan.engine.ArchiveOrg
import com.selnovan.engine.ArchiveSection
import com.selnovan.engine.Profile
import com.selnovan.player.AppController
import com.selnovan.player.WatchTarget
import com.selnovan.player.formatTime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The Internet Archive: pick a section or search, then play the files inside. */
@Composable
fun ArchiveScreen(ctrl: AppController) {
    // The open section (null = free-text search).
    var section by remember { mutableStateOf<ArchiveSection?>(ArchiveOrg.sections.first()) }
    // When non-null, the right pane shows this item's files instead of the item list.
    var opened by remember { mutableStateOf<ArchiveItem?>(null) }
    var query by remember { mutableStateOf("") }
    // Kept apart from query so that typing does not start a search; only onSubmit copies query
    // here, and only this value is a load key.
    var submitted by remember { mutableStateOf("") }
    // One counter shared by both lists; bumping it changes their reload key, so produceState
    // reruns even when the section, query and item stay the same.
    var retry by remember { mutableIntStateOf(0) }

    // Enabled only while an item is open, so back returns to the item list; otherwise back is left
    // to the next handler.
    BackHandler(opened != null) { opened = null }

    Row(Modifier.fillMaxSize()) {
        Column(
            Modifier.width(280.dp).fillMaxHeight().background(sidePanel).padding(top = 12.dp),
        ) {
            Text(
                "INTERNET ARCHIVE",
                Modifier.padding(start = 16.dp, bottom = 8.dp),
                color = textDim, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.4.sp,
            )
            // Picking any entry also clears the open item, so the pane always switches back to a
            // list.
            for (s in ArchiveOrg.sections) {
                SettingRow(s.label, subtitle = s.note) {
                    section = s
                    opened = null
                }
            }
            SettingRow("Search", subtitle = "Find a film or recording") {
                section = null
                opened = null
            }
        }

        Box(Modifier.weight(1f).fillMaxHeight()) {
            // Copied to a local so it can be smart-cast to non-null; a delegated var cannot be.
            val item = opened
            if (item != null) {
                FileList(ctrl, item, retry) { retry++ }
            } else {
                ItemList(
                    section = section,
                    query = query,
                    submitted = submitted,
                    reload = retry,
                    onQuery = { query = it },
                    onSubmit = { submitted = query },
                    onRetry = { retry++ },
                    onOpen = { opened = it },
                )
            }
        }
    }
}

/**
 * Loads and shows the items of the chosen section, or the search form with its results when
 * section is null.
 */
@Composable
private fun ItemList(
    section: ArchiveSection?,
    query: String,
    submitted: String,
    reload: Int,
    onQuery: (String) -> Unit,
    onSubmit: () -> Unit,
    onRetry: () -> Unit,
    onOpen: (ArchiveItem) -> Unit,
) {
    // Any key change cancels the running load and starts a new one; query is not a key, so
    // keystrokes never reload. ItemList leaves composition while an item is open, so closing the
    // item loads the list again.
    val list by produceState<Load<List<ArchiveItem>>>(Load.Loading, section?.key, submitted, reload) {
        // Reset first, so a retry after an error or a new search shows "Loading..." instead of the
        // old results.
        value = Load.Loading
        value = try {
            val list = when {
                // A curated section always loads; free-text search only runs once submitted.
                section != null -> withContext(Dispatchers.IO) { ArchiveOrg.list(section) }
                // An unsubmitted search gives an empty Ok without touching the network, which
                // shows the prompt text below.
                submitted.isBlank() -> emptyList()
                else -> withContext(Dispatchers.IO) { ArchiveOrg.search(submitted) }
            }
            Load.Ok(list)
        } catch (e: CancellationException) {
            // A load left behind by a newer one must not overwrite its state.
            throw e
        } catch (e: Exception) {
            // Exceptions without a message still show readable text.
            Load.Err(e.message ?: "Could not load the list.")
        }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 10.dp)) {
        Text(
            section?.label ?: "Search",
            Modifier.padding(start = 10.dp, top = 8.dp, bottom = 4.dp),
            color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black,
        )
        if (section == null) {
            Row(
                Modifier.padding(start = 10.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                TextInput("Title", query, onQuery, Modifier.width(420.dp), imeAction = ImeAction.Search)
                // Disabled for blank input, so a submitted search never holds only blank text.
                FocusButton("Search", onClick = { onSubmit() }, enabled = query.isNotBlank())
            }
        }
        // Bound to a local val so the Load subtypes can be smart-cast.
        when (val s = list) {
            Load.Loading -> Note("Loading...")
            is Load.Err -> Column(Modifier.padding(24.dp)) {
                Text(s.message, color = danger, fontSize = 14.sp)
                FocusButton("Try again", modifier = Modifier.padding(top = 12.dp), onClick = { onRetry() })
            }
            is Load.Ok -> {
                val value = s.value
                // The note sits above an empty LazyColumn. With section null, a blank submitted
                // gives "Type a title and press Search.", while submitted "x" with no hits gives
                // "Nothing found for \"x\".".
                if (value.isEmpty()) {
                    Note(if (section == null) {
                        if (submitted.isBlank()) "Type a title and press Search." else "Nothing found for \"$submitted\"."
                    } else "Nothing here.")
                }
                LazyColumn(Modifier.fillMaxSize()) {
                    // Item ids serve as LazyColumn keys, so they must be unique within one list.
                    items(value, key = { it.id }) { ItemRow(it, onOpen) }
                }
            }
        }
    }
}

/**
 * Shows an opened item's header and loads its files; each row plays the whole file list from
 * itself.
 */
@Composable
private fun FileList(ctrl: AppController, item: ArchiveItem, reload: Int, onRetry: () -> Unit) {
    // Draws nothing without a profile, since the rows need one for their progress marks.
    val profile = ctrl.profile ?: return
    // Reloads when another item is opened or the shared retry counter changes.
    val list by produceState<Load<List<ArchiveFile>>>(Load.Loading, item.id, reload) {
        value = Load.Loading
        value = try {
            Load.Ok(withContext(Dispatchers.IO) { ArchiveOrg.files(item) })
        } catch (e: Exception) {
            Load.Err(e.message ?: "Could not open this item.")
        }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 10.dp)) {
        Row(
            Modifier.padding(start = 10.dp, top = 8.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Cover(item.coverUrl)
            Column(Modifier.weight(1f)) {
                Text(
                    item.title,
                    color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black,
                    overflow = TextOverflow.Ellipsis, maxLines = 2,
                )
                // The creator line is left out when blank, so the header keeps only the title.
                if (item.creator.isNotBlank()) {
                    Text(item.creator, color = textDim, fontSize = 13.sp, maxLines = 1)
                }
            }
        }
        when (val s = list) {
            Load.Loading -> Note("Loading...")
            is Load.Err -> Column(Modifier.padding(24.dp)) {
                Text(s.message, color = danger, fontSize = 14.sp)
                FocusButton("Try again", modifier = Modifier.padding(top = 12.dp), onClick = { onRetry() })
            }
            is Load.Ok -> {
                val value = s.value
                LazyColumn(Modifier.fillMaxSize()) {
                    /** One playable file as a [WatchTarget]; video and audio files get different kinds. */
                    fun target(file: ArchiveFile): WatchTarget = WatchTarget(
                        key = "archive:${item.id}:${file.name}",
                        title = file.title,
                        subtitle = item.title,
                        posterUrl = item.coverUrl,
                        kind = if (file.isVideo) "archive" else "archiveaudio",
                        url = file.url,
                        durationHintMs = file.durationSecs * 1000L,
                    )
                    // File names must be unique within one item, both as LazyColumn keys and in
                    // the target key.
                    val all = value.map(::target)
                    // Each row rebuilds its own target with the same function, which matches the
                    // entry at the same position in all.
                    items(value, key = { it.name }) { file ->
                        FileRow(file, profile, target(file), ctrl, all)
                    }
                }
            }
        }
    }
}

/** An item: title, then year, audio or video, and creator; OK opens its files. */
@Composable
private fun ItemRow(item: ArchiveItem, onOpen: (ArchiveItem) -> Unit) {
    // Blank year and creator become null and drop out; year "1954", video, blank creator gives
    // "1954   -   video".
    val detail = listOfNotNull(item.year.ifBlank { null }, if (item.isAudio) "audio" else "video", item.creator.ifBlank { null })
        .joinToString("   -   ")
    SettingRow(item.title, subtitle = detail, leading = { Cover(item.coverUrl) }) { onOpen(item) }
}

/** A file with its length and listening mark; OK plays the item's files from this one. */
@Composable
private fun FileRow(file: ArchiveFile, profile: Profile, target: WatchTarget, ctrl: AppController, all: List<WatchTarget>) {
    // Looked up by the same key that playback receives through the target, so progress saved while
    // playing shows on this row.
    val progress = profile.progressFor(target.key)
    // The parts come in order: length, resume point, played mark. If none applies, the empty join
    // becomes null, so SettingRow is given no subtitle text.
    val detail = listOfNotNull(
        if (file.durationSecs > 0) formatTime(file.durationSecs * 1000) else null,
        if (progress != null && progress.resumable) "stopped at ${formatTime(progress.positionMs)}" else null,
        if (progress?.finished == true) "played" else null,
    ).joinToString("   -   ").ifEmpty { null }
    // indexOf uses WatchTarget equality to find this file's position in all; watch then gets the
    // full list and that start index.
    SettingRow(file.title, subtitle = detail) { ctrl.watch(all, all.indexOf(target)) }
}
