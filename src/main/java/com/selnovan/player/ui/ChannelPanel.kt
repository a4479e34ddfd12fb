package com.selnovan.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.selnovan.engine.SortedCatalog
import com.selnovan.engine.SortedChannel
import com.selnovan.engine.rules
import com.selnovan.player.AppController
import com.selnovan.player.CatalogState
import com.selnovan.player.GroupMode
import com.selnovan.player.key
import kotlinx.coroutines.delay

// --- Panel ------------------------------------------------------------------
private const val CURRENT_LIST = "__current__"

// Moves focus to [target] when [key] goes down. The key is consumed even if
// the focus request fails (e.g. the target is not attached).
private fun Modifier.keyJump(key: Key, target: FocusRequester): Modifier =
    onPreviewKeyEvent { e ->
        if (e.key != key || e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        runCatching { target.requestFocus() }
        true
    }

/**
 * Acts on key-down only and consumes it. Any other event for the same key, and every other key,
 * passes through.
 */
private fun Modifier.onKeyPress(key: Key, action: () -> Unit): Modifier =
    onPreviewKeyEvent {
        if (it.key != key || it.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        action()
        true
    }

@Composable
fun ChannelPanel(ctrl: AppController, currentList: List<SortedChannel>,
                 current: SortedChannel, onPick: (List<SortedChannel>, Int) -> Unit, onClose: () -> Unit) {
    // Without a profile the panel draws nothing.
    val profile = ctrl.profile ?: return
    // Collapsed: channel list only. Expanded: group column plus channel list.
    var showGroups by remember { mutableStateOf(false) }
    val catalog = (ctrl.catalogState as? CatalogState.Ready)?.catalog
    // Apply the profile's rules to the catalog before grouping; without a
    // catalog the panel falls back to the list it was opened on.
    val admitted = remember(catalog, profile.blocks, profile.kind, profile.kidsPreset) {
        (catalog?.let { rules(profile).apply(it) } ?: SortedCatalog(emptyList(), currentList))
    }
    // Grouping mode chosen in the panel; starts from the controller's live mode.
    var mode by remember { mutableStateOf(ctrl.liveMode) }
    val groups = remember(admitted, mode, profile.favorites, profile.favoriteCountries, profile.favoriteCategories) {
        val built = buildGroups(admitted, mode, profile, ctrl.config.iptvLanguages)
        // Channels are matched by key(), not by identity, so a rebuilt catalog still finds the
        // current channel.
        if (built.any { g -> g.channels.any { it.key() == current.key() } })
            built
        else
            // The current channel is in none of the groups: put a "Current
            // list" group holding the list the panel was opened on in front.
            listOf(Group(key = CURRENT_LIST, title = "Current list", tag = null,
                channels = currentList, kind = GroupKind.TYPE)) + built
    }
    // Groups column selection: the live group if it holds the current
    // channel, else the first group that does, else the first group.
    var selectedGroupKey by remember {
        // This is remembered without keys, so it is computed once on open. Later changes to groups
        // do not re-run it. selectedGroup below then falls back to the first group when the stored key is
        // gone or null.
        mutableStateOf(
            groups.firstOrNull { it.key == ctrl.liveGroupKey && it.channels.any { ch -> ch.key() == current.key() } }?.key
                ?: groups.firstOrNull { it.channels.any { ch -> ch.key() == current.key() } }?.key
                ?: groups.firstOrNull()?.key
        )
    }
    // Null only when groups is empty.
    val selectedGroup = groups.firstOrNull { it.key == selectedGroupKey } ?: groups.firstOrNull()
    // Category chip above the channel list (All / News / Sports / ...).
    var selectedChip by remember(selectedGroup?.key) { mutableStateOf<String?>(null) }
    val chips = remember(selectedGroup, profile.favoriteCategories) { buildChips(selectedGroup, profile) }
    // Blank category names are compared as "Other".
    val filtered = remember(selectedGroup, selectedChip) {
        when {
            selectedGroup == null -> emptyList()
            selectedChip == null -> selectedGroup.channels
            else -> selectedGroup.channels.filter { (it.categoryName.ifBlank { "Other" }) == selectedChip }
        }
    }
    // Index of the channel the panel was opened on, within the visible list.
    val currentIdx = filtered.indexOfFirst { it.key() == current.key() }
    val channelListState = rememberLazyListState()
    val openChannelFocus = remember { FocusRequester() }
    val openFirstChannelFocus = remember { FocusRequester() }
    val categoryChipsFocus = remember { FocusRequester() }
    val selectedGroupFocus = remember { FocusRequester() }
    val groupsListState = rememberLazyListState()
    // The current row is preferred, then row 0. With an empty list it is FocusRequester.Default,
    // and every request is wrapped in runCatching.
    val firstChannelFocus =
        if (currentIdx >= 0) openChannelFocus else if (filtered.isNotEmpty()) openFirstChannelFocus else FocusRequester.Default

    BackHandler {
        if (showGroups) showGroups = false else onClose()
    }
    // LEFT from a chip or a channel opens the group column, or, when it is already open, goes
    // back to its selected group.
    fun leftToGroups() {
        if (showGroups) runCatching { selectedGroupFocus.requestFocus() }
        showGroups = true
    }
    // Re-runs on every expand and collapse. Collapsing sends focus back to the channel list.
    // Expanding scrolls the selected group into view and focuses it.
    LaunchedEffect(showGroups) {
        if (!showGroups) {
            delay(60)
            runCatching { firstChannelFocus.requestFocus() }
            return@LaunchedEffect
        }
        val groupIdx = groups.indexOfFirst { it.key == selectedGroup?.key }
        // Leaves two rows above the selected group. For example, index 5 scrolls to item 3. Index
        // 0, or a group that is not found, is not scrolled.
        if (groupIdx > 0) groupsListState.scrollToItem((groupIdx - 2).coerceAtLeast(0))
        delay(80) // let the LazyColumn (re)populate before requesting focus
        runCatching { selectedGroupFocus.requestFocus() }
    }
    // Where RIGHT from the group list goes: the category chips if shown,
    // otherwise the channel list.
    val groupRightFocus = if (chips.size > 1) categoryChipsFocus else firstChannelFocus
    // On open, scroll the current channel to a few rows below the top of the
    // list, then focus it (unless the group column is open).
    LaunchedEffect(Unit) {
        // Puts the current channel on the fourth visible row. For example, currentIdx 10 scrolls
        // to item 7. Index 0 and -1 (not in the list) skip the scroll.
        if (currentIdx > 0) channelListState.scrollToItem((currentIdx - 3).coerceAtLeast(0))
        delay(120) // let the LazyColumn populate before requesting focus
        // showGroups is read after the delay, so a LEFT press during the wait keeps focus in the
        // group column.
        if (!showGroups) runCatching { firstChannelFocus.requestFocus() }
    }

    Box(
        // Back from the expanded view collapses it instead of closing the panel.
        Modifier.fillMaxSize().onPreviewKeyEvent {
            if (it.key == Key.Back && showGroups) {
                // State changes only on key-down. While expanded, every Back event is consumed
                // here before the BackHandler sees it.
                if (it.type == KeyEventType.KeyDown) showGroups = false
                true
            } else false
        },
        contentAlignment = Alignment.TopStart) {
        // ---- backdrop ------------------------------------------------
        Box(
            Modifier.fillMaxHeight().width(if (showGroups) 720.dp else 440.dp)
                .background(Brush.horizontalGradient(
                    listOf(Color(0xF5000000), Color(0xEB000000), Color(0x99000000), Color.Transparent)))
        )

        // ---- panel content -------------------------------------------
        Row(
            Modifier.fillMaxHeight().width(if (showGroups) 620.dp else 390.dp)
                .padding(start = 20.dp, top = 18.dp, bottom = 18.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            // Column A - grouping modes and groups (expanded view only).
            if (showGroups) Column(
                Modifier.width(230.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                LazyRow(
                    Modifier.padding(bottom = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Choosing a mode clears the group key, so the first group of the new mode
                    // becomes selected through selectedGroup's fallback.
                    items(GroupMode.entries) { m ->
                        MenuText(m.name, m == mode) {
                            mode = m
                            selectedGroupKey = null
                        }
                    }
                }
                if (groups.isEmpty()) Text(
                    if (mode == GroupMode.FAVORITES) "No favorites yet."
                    else "Nothing here.",
                    Modifier.padding(8.dp), color = textDim, fontSize = 12.sp
                )
                LazyColumn(
                    Modifier.fillMaxSize(),
                    state = groupsListState,
                ) {
                    // Lazy keys must be unique. Duplicate group keys make Compose throw.
                    items(groups, key = { it.key }) { g ->
                        val isSelected = g.key == selectedGroup?.key
                        // Only the selected row carries selectedGroupFocus, so the expand effect
                        // lands on it. RIGHT from any row jumps to the chips or the channel list.
                        MenuText(
                            g.title, isSelected,
                            (if (isSelected) Modifier.focusRequester(selectedGroupFocus) else Modifier)
                                .keyJump(Key.DirectionRight, groupRightFocus)
                        ) { selectedGroupKey = g.key }
                    }
                }
            }

            if (showGroups) Spacer(Modifier.width(14.dp))

            // Column B - channel list.
            Column(
                Modifier.width(350.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("${selectedGroup?.title.orEmpty()}  -  ${filtered.size} channels",
                    modifier = Modifier.padding(bottom = 2.dp),
                    color = textDim, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)

                // Category chips (All / News / Sports ...). LEFT opens the
                // group column.
                if (chips.size > 1) LazyRow(
                    Modifier.padding(bottom = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    item {
                        // "All" holds categoryChipsFocus, so RIGHT from the groups always lands on
                        // it.
                        MenuText(
                            "All", selectedChip == null,
                            Modifier.focusRequester(categoryChipsFocus)
                                .onKeyPress(Key.DirectionLeft) { leftToGroups() }
                        ) { selectedChip = null }
                    }
                    // Chip names double as lazy keys and as the filter value, so they must be
                    // unique.
                    items(chips, key = { it.name }) { chip ->
                        MenuText(
                            chip.name, selectedChip == chip.name,
                            Modifier.onKeyPress(Key.DirectionLeft) { leftToGroups() },
                            chip.keys.isNotEmpty() && chip.keys.all { it in profile.favoriteCategories }
                        ) { selectedChip = chip.name }
                    }
                } else Spacer(Modifier.height(6.dp))

                // Lazy keys must be unique. Two channels with the same key() make Compose throw.
                LazyColumn(
                    Modifier.fillMaxSize(),
                    state = channelListState
                ) {
                    // Stable keys keep focus on the same row while the list scrolls.
                    itemsIndexed(filtered, key = { _, ch -> ch.key() }) { i, ch ->
                        PanelChannelRow(
                            ch,
                            isCurrent = ch.key() == current.key(),
                            favorite = profile.favorites.contains(ch.key()),
                            modifier = when {
                                // When the current channel is row 0, row 0 gets openChannelFocus,
                                // and openFirstChannelFocus stays unattached. It is unused in that
                                // case because currentIdx >= 0.
                                i == currentIdx -> Modifier.focusRequester(openChannelFocus)
                                i == 0 -> Modifier.focusRequester(openFirstChannelFocus)
                                else -> Modifier
                            }.onKeyPress(Key.DirectionLeft) { leftToGroups() }
                        ) {
                            // Storing the mode and group here is what the next panel opening
                            // restores, through ctrl.liveMode and ctrl.liveGroupKey.
                            ctrl.liveMode = mode
                            // The synthetic "Current list" group persists no group key.
                            if (selectedGroup != null && selectedGroup.key != CURRENT_LIST) ctrl.liveGroupKey = selectedGroup.key
                            // The index refers to the filtered list passed alongside it, not to
                            // the whole group.
                            onPick(filtered, i)
                        }
                    }
                }
            }
        }
    }
}

/** Channel row in the panel: current-channel marker, logo, name, quality
 *  and favorite star. The row turns cyan and its text black while focused. */
@Composable
private fun PanelChannelRow(ch: SortedChannel, isCurrent: Boolean, favorite: Boolean,
                            modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Drives every color in the row. Focus inverts it to cyan with black text.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    val activeColor = if (focused) selnovanCyan
        else if (isCurrent) Color.White.copy(alpha = 0.1f)
        else Color.Transparent
    // onFocusChanged sits before focusable so it observes that node's focus. clip comes before
    // background so the fill is rounded. The outer 2dp padding leaves a gap between rows.
    Row(
        modifier
            .dpadClick(onClick = onClick)
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .clip(shape)
            .background(activeColor)
            .padding(horizontal = 8.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Current-channel marker.
        Box(
            Modifier.width(3.dp).height(26.dp)
                .background(
                    if (isCurrent) (if (focused) Color.Black else selnovanCyan)
                    else Color.Transparent
                )
        )
        Spacer(Modifier.width(8.dp))
        Box(
            Modifier.width(56.dp).height(32.dp).clip(RoundedCornerShape(4.dp)).background(Color(0xFF080B10)),
            contentAlignment = Alignment.Center
        ) {
            // Without a logo, the first two letters of the name stand in, uppercased.
            if (ch.iconUrl != null)
                AsyncImage(ch.iconUrl, null, Modifier.fillMaxSize().padding(2.dp),
                    contentScale = ContentScale.Fit)
            else Text(ch.name.take(2).uppercase(), color = textDim, fontSize = 11.sp, fontWeight = FontWeight.Black)
        }
        Spacer(Modifier.width(10.dp))
        Text(
            ch.name,
            Modifier.weight(1f),
            color = if (focused) Color.Black else Color.White,
            fontSize = 13.sp,
            fontWeight = if (focused || isCurrent) FontWeight.Black else FontWeight.Medium,
            overflow = TextOverflow.Ellipsis, maxLines = 1
        )
        ch.quality?.let { q ->
            Text(q.name.replace("UHD", "4K"), modifier = Modifier.padding(start = 6.dp),
                color = if (focused) Color.Black.copy(alpha = 0.6f) else textDim, fontSize = 9.sp)
        }
        if (favorite) Icon(Icons.Filled.Star, "Favorite",
            modifier = Modifier.padding(start = 6.dp).size(12.dp),
            tint = if (focused) Color.Black else selnovanPink)
    }
}
