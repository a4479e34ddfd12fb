/*
 * Shows the live TV browser. While the controller's catalog is not ready, it shows loading or
 * error text with a retry button. Once ready, it lays out two panes: a group list on the left, and
 * on the right a ribbon for the current channel, optional category chips and a grid of channel
 * tiles. The catalog is filtered by the profile's rules, split into groups by the current mode,
 * and optionally narrowed by a chip. Focus resting on a tile drives a delayed preview in the
 * shared playback object. The mode, group key and return key are read from and written to the
 * controller. A long press on a group, chip or tile opens an action menu, and the screen remembers
 * which element opened it so focus can go back there when the menu closes.
 */
package com.selnovan.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.selnovan.engine.SortedCatalog
import com.selnovan.engine.SortedChannel
import com.selnovan.engine.getFlagEmoji
import com.selnovan.engine.rules
import com.selnovan.player.AppController
import com.selnovan.player.CatalogState
import com.selnovan.player.GroupMode
import com.selnovan.player.PlayStatus
import com.selnovan.player.Screen
import com.selnovan.player.key
import kotlinx.coroutines.delay

/**
 * Chooses what to draw from the controller's catalog state and hands a ready catalog to the
 * browser.
 */
@Composable
fun LiveTvScreen(ctrl: AppController) {
    when (val cs = ctrl.catalogState) {
        // The Unit-keyed effect calls ensureCatalog once each time the Idle branch enters
        // composition, while loading text is shown.
        CatalogState.Idle -> { LaunchedEffect(Unit) { ctrl.ensureCatalog() }; Centered("Loading...") }
        is CatalogState.Loading -> Centered(cs.text + "\nThe first time this can take around 20 seconds.")
        is CatalogState.Error -> Column(Modifier.fillMaxSize().padding(48.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(cs.message, color = Danger, fontSize = 16.sp)
            // Retry calls ensureCatalog again; the state it moves to comes from the controller.
            Spacer(Modifier.height(18.dp)); FocusButton("Try again", onClick = { ctrl.ensureCatalog() })
        }
        is CatalogState.Ready -> LiveTvBrowser(ctrl, cs.catalog)
    }
}

/**
 * Full-size box with dimmed, centered text, used for the idle and loading states.
 */
@Composable
private fun Centered(text: String) = Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(text, color = TextDim, fontSize = 15.sp) }

private const val PREVIEW_DWELL_MS = 1500L

/**
 * Builds the browser from the catalog and reads and writes mode, group, return key and screen
 * state on the controller.
 */
@Composable
private fun LiveTvBrowser(ctrl: AppController, catalog: SortedCatalog) {
    // Without an active profile nothing is drawn; the early return leaves the composable empty.
    val profile = ctrl.profile ?: return
    val playback = ctrl.playback
    val previewEnabled = ctrl.config.previewEnabled
    // Filtering reruns only when the catalog or one of the listed profile fields changes; other
    // profile fields do not trigger it.
    val filtered = remember(catalog, profile.blocks, profile.kind, profile.kidsPreset) { profile.rules().apply(catalog) }
    val mode = ctrl.liveMode
    val groups = remember(filtered, mode, profile.favorites, profile.favoriteCountries, profile.favoriteCategories, ctrl.config.iptvLanguages) { buildGroups(filtered, mode, profile, ctrl.config.iptvLanguages) }
    // If the stored group key is not among the current groups, for example after a mode switch,
    // the first group is used; it is null only when there are no groups.
    val group = groups.firstOrNull { it.key == ctrl.liveGroupKey } ?: groups.firstOrNull()

    // Keyed on the group key, so moving to another group resets the filter to null, which is the
    // "All" chip.
    var genreFilter by remember(group?.key) { mutableStateOf<String?>(null) }
    val chips = remember(group, profile.favoriteCategories) { buildChips(group, profile) }
    // A channel with a blank category is matched under the name "Other"; for example, categoryName
    // "" passes only when genreFilter is "Other".
    val channels = remember(group, genreFilter) {
        if (group == null) emptyList()
        else genreFilter?.let { g -> group.channels.filter { it.categoryName.ifBlank { "Other" } == g } } ?: group.channels
    }

    // Last tile that gained focus; it drives both the preview effect and the ribbon.
    var focused by remember { mutableStateOf<SortedChannel?>(null) }
    var menuSpec by remember { mutableStateOf<MenuSpec?>(null) }

    // La preview arranca cuando el foco se queda en un canal el tiempo configurado.
    val dwellMs = ctrl.config.previewDelayMs
    // The effect restarts when the focused channel's key, the preview switch or the delay changes,
    // and a restart cancels the pending delay. With dwellMs 1500, leaving a tile after one second
    // cancels it before start, so fast scrolling opens nothing.
    LaunchedEffect(focused?.let { key(it) }, previewEnabled, dwellMs) {
        val c = focused ?: return@LaunchedEffect
        if (!previewEnabled) return@LaunchedEffect
        if (playback.isActiveFor(c)) return@LaunchedEffect // ya se reproduce este canal -> no reabrir
        // Stops the old preview before waiting, so it does not keep playing during the new dwell.
        playback.stop()
        delay(dwellMs.toLong())
        // The mute setting is read at start time, so a change to previewSound takes effect on the
        // next preview.
        playback.setMuted(!ctrl.config.previewSound)
        playback.start(c)
    }
    // Al salir de la pantalla: para la preview, salvo si se va al reproductor.
    DisposableEffect(Unit) {
        // Stops the preview unless the screen left for the full-screen player.
        onDispose { if (ctrl.screen !is Screen.Player) playback.stop() }
    }

    // Regresar de vista completa: re-foca la tile del canal.
    val targetKey = remember { ctrl.liveReturnKey }
    // Index of the remembered return key in the current list, or -1. targetKey is captured once,
    // so clearing liveReturnKey later does not change it.
    val initIdx = remember(channels) { if (targetKey == null) -1 else channels.indexOfFirst { key(it) == targetKey } }
    // Starts the scroll six items before the target so the tile is not at the top edge: initIdx 20
    // gives 14, while -1 or 3 give 0.
    val gridState = rememberLazyGridState(initialFirstVisibleItemIndex = (initIdx - 6).coerceAtLeast(0))
    val frChannel = remember { FocusRequester() }
    // One-shot on entry that always clears the return key. The 200 ms delay lets the grid lay out
    // the tile carrying frChannel, and runCatching absorbs the failure if the requester is not
    // attached yet.
    LaunchedEffect(Unit) {
        if (initIdx < 0) { ctrl.liveReturnKey = null; return@LaunchedEffect }
        delay(200)
        runCatching { frChannel.requestFocus() }
        ctrl.liveReturnKey = null
    }

    // The ribbon shows the focused channel, else the one playback is playing, else the first
    // channel in the list.
    val spot = focused ?: playback.current ?: channels.firstOrNull()
    // Destino del foco al pulsar DERECHA desde la lista de grupos.
    val frGrid = remember { FocusRequester() }
    val frChip = remember { FocusRequester() }
    // Elemento que abrio el menu; al cerrarlo se le devuelve el foco.
    var menuOwner by remember { mutableStateOf<String?>(null) }
    val frMenuOwner = remember { FocusRequester() }
    // Target for RIGHT from a group row: the "All" chip when chips are shown, else a tile. When
    // tile 0 is the menu owner it carries frMenuOwner, and when initIdx is 0 it carries frChannel,
    // instead of frGrid, so that requester is used there.
    val anchorDown = when {
        // The order matches the tile modifier order in the grid, where menu owner comes before
        // initIdx and initIdx before index 0. A tile holds only one of these requesters, so the
        // anchor must pick the same one.
        chips.size > 1 -> frChip
        // With an empty grid, Default leaves RIGHT to the normal focus search.
        channels.isEmpty() -> FocusRequester.Default
        key(channels[0]) == menuOwner -> frMenuOwner
        initIdx == 0 -> frChannel
        else -> frGrid
    }

    // Separates a menu that just closed from the initial null. Without it the effect would request
    // focus on frMenuOwner on first composition.
    var wasOpen by remember { mutableStateOf(false) }
    LaunchedEffect(menuSpec) {
        if (menuSpec != null) { wasOpen = true; return@LaunchedEffect }
        if (!wasOpen) return@LaunchedEffect
        wasOpen = false
        // The short wait lets the menu leave composition before focus is sent back to its owner.
        delay(80)
        runCatching { frMenuOwner.requestFocus() }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // ─── Lista de grupos ───
            Column(Modifier.width(280.dp).fillMaxHeight().background(SidePanel).padding(top = 8.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                LazyRow(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                    // One tab per GroupMode entry; setting liveMode re-keys the groups computed
                    // above.
                    items(GroupMode.entries) { m ->
                        MenuText(m.label, m == mode, Modifier) { ctrl.liveMode = m }
                    }
                }
                // An empty group list gets a hint, which explains how to add favorites in the
                // favorites mode.
                if (groups.isEmpty()) {
                    Text(if (mode == GroupMode.FAVORITES) "No favorites yet.\nHold OK on a channel, a category or a country and choose \"Favorite\"." else "Nothing here.",
                        Modifier.padding(16.dp), color = TextDim, fontSize = 13.sp)
                }
                LazyColumn(Modifier.fillMaxSize()) {
                    // Items are keyed by group key. Focusing a row makes it the current group, so
                    // the right pane follows focus without pressing OK, and only the menu owner
                    // row carries frMenuOwner.
                    items(groups, key = { it.key }) { g ->
                        GroupRow(g.title, g.tag, g.channels.size, g == group, g.starred,
                            flag = g.flag, rightTo = anchorDown,
                            onFocus = { ctrl.liveGroupKey = g.key },
                            modifier = if (g.key == menuOwner) Modifier.focusRequester(frMenuOwner) else Modifier,
                            onLongClick = { groupMenu(ctrl, g)?.let { m -> menuOwner = g.key; menuSpec = m } })
                    }
                }
            }
            // ─── Derecha: ficha + generos + canales ───
            Column(Modifier.fillMaxSize().padding(start = 14.dp, top = 8.dp, end = 14.dp)) {

                // The count is the size of the chip-filtered list, not the whole group.
                Ribbon(ctrl, spot, previewEnabled,
                    isFav = spot != null && profile.favorites.contains(key(spot)),
                    groupTitle = group?.title, count = channels.size)

                // The chip row appears only with two or more chips; otherwise a spacer keeps the
                // grid at a similar height.
                if (chips.size > 1) {
                    LazyRow(Modifier.padding(top = 4.dp, bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                        // The "All" chip carries frChip, which anchorDown uses as the RIGHT target
                        // while chips are shown.
                        item { MenuText("All", genreFilter == null, Modifier.focusRequester(frChip)) { genreFilter = null } }
                        items(chips, key = { it.name }) { chip ->
                            MenuText(chip.name, genreFilter == chip.name,
                                if (chip.name == menuOwner) Modifier.focusRequester(frMenuOwner) else Modifier,
                                chip.keys.any { it in profile.favoriteCategories },
                                {
                                    menuOwner = chip.name
                                    // Each chip key is split at its first colon, so "a:b:c"
                                    // becomes ("a", "b:c"). A key with no colon yields the whole
                                    // key on both sides.
                                    menuSpec = MenuSpec(chip.name, "Category",
                                        categoryActions(ctrl, chip.keys.map { it.substringBefore(':') to it.substringAfter(':') }, chip.name))
                                }) { genreFilter = chip.name }
                        }
                    }
                } else Spacer(Modifier.height(6.dp))

                // Adaptive columns, each at least 104 dp wide, so the column count follows the
                // pane width.
                LazyVerticalGrid(GridCells.Adaptive(104.dp), Modifier.fillMaxSize(), gridState,
                    verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    itemsIndexed(channels, key = { _, ch -> key(ch) }) { index, ch ->
                        val k = key(ch)
                        // Only one requester is attached per tile, in the priority order that
                        // anchorDown mirrors.
                        val tileModifier = when {
                            k == menuOwner -> Modifier.focusRequester(frMenuOwner)
                            index == initIdx -> Modifier.focusRequester(frChannel)
                            index == 0 -> Modifier.focusRequester(frGrid)
                            else -> Modifier
                        }
                        // OK stores the tile key so the grid can refocus it on return, then opens
                        // full screen with the current filtered list.
                        ChannelTile(ch, favorite = profile.favorites.contains(k),
                            modifier = tileModifier,
                            onFocus = { focused = ch },
                            onLongClick = { menuOwner = k; menuSpec = MenuSpec(ch.name, "Channel", channelActions(ctrl, ch)) },
                            onClick = { ctrl.liveReturnKey = k; ctrl.openFullScreen(ch, channels) })
                    }
                }
            }
        }
        // The menu overlays both panes; dismissing it sets menuSpec to null, which triggers the
        // refocus effect.
        menuSpec?.let { m -> ActionMenu(m.title, m.subtitle, m.actions) { menuSpec = null } }
    }
}

/**
 * Returns the long-press menu for a group, or null when the group kind has no menu. A country
 * group without a code also yields null, and the caller then neither sets an owner nor opens
 * anything.
 */
private fun groupMenu(ctrl: AppController, g: Group): MenuSpec? = when (g.kind) {
    GroupKind.COUNTRY, GroupKind.FAV_COUNTRY -> {
        val iso = g.countryCode
        if (iso != null) MenuSpec(g.title, "Country - ${g.channels.size} channels", countryActions(ctrl, iso, g.title)) else null
    }
    // Favorite category groups reuse the same colon split as chips to build category actions.
    GroupKind.FAV_CATEGORY ->
        MenuSpec(g.title, "Category - ${g.channels.size} channels",
            categoryActions(ctrl, g.categoryKeys.map { it.substringBefore(':') to it.substringAfter(':') }, g.title))
    GroupKind.TYPE, GroupKind.FAV_CHANNELS -> null
}

// ─── Ficha: EPG + stream info + preview ───
@Composable
private fun Ribbon(ctrl: AppController, ch: SortedChannel?, previewOn: Boolean, isFav: Boolean, groupTitle: String?, count: Int) {
    // EPG state for the shown channel, read below through value.
    val epgState = rememberEpg(ctrl, ch)
    Row(Modifier.fillMaxWidth().height(172.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).padding(end = 12.dp), verticalArrangement = Arrangement.Center) {
            // The header line uses the chip-filtered count passed in by the caller.
            if (groupTitle != null) Text("$groupTitle  -  $count channels", color = TextDim, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            if (ch != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (isFav) {
                        Icon(Icons.Filled.Star, "Favorite", tint = SelnovanPink, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(5.dp))
                    }
                    Text(ch.name, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // Prefixes the country name with its flag and a space when getFlagEmoji returns
                // one; otherwise it shows the name alone.
                val flagName = ch.country?.let { c -> "${c.getFlagEmoji()?.let { "$it " } ?: ""}${c.name}" }
                // Blank categories and missing countries are dropped, so the line may hold one
                // part, two parts or nothing.
                val sub = listOfNotNull(flagName, ch.categoryName.takeIf { it.isNotBlank() }).joinToString("  -  ")
                Text(sub, color = TextDim, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(6.dp))
                // The second argument tells the EPG block whether the channel has a non-blank EPG
                // id.
                EpgBlock(epgState.value, !ch.epgId.isNullOrBlank())
                Spacer(Modifier.height(6.dp))
                StreamFactsBlock(ctrl, ch, previewOn)
            } else Text("Pick a channel", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(6.dp))
            Text("OK = full screen   -   Hold OK = favorite / block", color = SelnovanCyan, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
        // The preview box is drawn only when previews are enabled, and the text column takes the
        // freed width.
        if (previewOn) PreviewBox(ctrl, ch)
    }
}

@Composable
private fun PreviewBox(ctrl: AppController, ch: SortedChannel?) {
    val playback = ctrl.playback
    Box(Modifier.width(290.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp)).background(Color.Black)
        .border(1.dp, Color.White.copy(alpha = 0.15f), RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
        // The surface is mounted as soon as a channel is current, even while connecting, and the
        // logo covers it until status becomes Playing.
        val showingVideo = playback.current != null && playback.status is PlayStatus.Playing
        if (playback.current != null) VideoSurface(ctrl, Modifier.fillMaxSize())
        if (!showingVideo && ch?.iconUrl != null) {
            AsyncImage(model = ch.iconUrl, contentDescription = null, modifier = Modifier.fillMaxSize().padding(24.dp), contentScale = ContentScale.Fit)
        }
        // Playing has no caption; a failure shows its own text in the danger color.
        val txt = when (val st = playback.status) {
            PlayStatus.Idle -> "Preview opens when you pause on a channel"
            PlayStatus.Connecting -> "Connecting..."
            PlayStatus.Playing -> null
            is PlayStatus.Failed -> st.text
        }
        txt?.let {
            Text(it, modifier = Modifier.align(Alignment.BottomStart).background(Color(0xAA000000)).padding(horizontal = 8.dp, vertical = 4.dp),
                color = if (playback.status is PlayStatus.Failed) Danger else Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun GroupRow(title: String, tag: String?, count: Int, selected: Boolean, starred: Boolean, flag: String? = null,
             rightTo: FocusRequester, onFocus: () -> Unit, modifier: Modifier = Modifier, onLongClick: (() -> Unit)? = null) {
    var focused by remember { mutableStateOf(false) }
    Row(modifier
        .dpadClick(onLongClick, onFocus).onFocusChanged { focused = it.isFocused; if (it.isFocused) onFocus() }
        .focusProperties { right = rightTo }.focusable()
        .fillMaxWidth().height(38.dp).background(if (focused) SelnovanCyan else if (selected) PanelHi else Color.Transparent).padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically) {
        if (starred) {
            Icon(Icons.Filled.Star, "Favorite", tint = if (focused) Color.Black else SelnovanPink, modifier = Modifier.size(13.dp))
            Spacer(Modifier.width(6.dp))
        }
        flag?.let { Text(it, fontSize = 14.sp); Spacer(Modifier.width(7.dp)) }
        Text(title, Modifier.weight(1f), color = if (focused) Color.Black else Color.White, fontSize = 13.sp, fontWeight = if (focused || selected) FontWeight.Black else FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        tag?.let { Text(it, color = if (focused) Color.Black.copy(alpha = 0.6f) else TextDim, fontSize = 9.sp, maxLines = 1, modifier = Modifier.padding(start = 6.dp)) }
        Text("$count", color = if (focused) Color.Black.copy(alpha = 0.7f) else TextDim, fontSize = 11.sp, modifier = Modifier.padding(start = 8.dp))
    }
}

@Composable
fun ChannelTile(ch: SortedChannel, favorite: Boolean, modifier: Modifier = Modifier,
                onFocus: () -> Unit, onLongClick: () -> Unit, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Column(modifier.dpadClick(onLongClick, onClick)
        .onFocusChanged { focused = it.isFocused; if (it.isFocused) onFocus() }.focusable()
        .clip(RoundedCornerShape(8.dp)).background(if (focused) PanelHi else Panel)
        .border(if (focused) 2.dp else 1.dp, if (focused) SelnovanCyan else Color.White.copy(alpha = 0.08f), RoundedCornerShape(8.dp)).padding(6.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(5.dp)).background(SidePanel), contentAlignment = Alignment.Center) {
            ch.iconUrl?.let { AsyncImage(model = it, contentDescription = null, modifier = Modifier.fillMaxSize().padding(5.dp), contentScale = ContentScale.Fit) }
                ?: Text(ch.name.take(2).uppercase(), color = TextDim, fontSize = 16.sp, fontWeight = FontWeight.Black)
            Row(Modifier.align(Alignment.TopEnd).padding(2.dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                // The quality badge uses the enum name, with "UHD" replaced by "4K".
                ch.quality?.let { Badge(it.name.replace("UHD", "4K")) }
                if (favorite) Badge("*", SelnovanPink)
            }
        }
        Text(ch.name, color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
    }
}

@Composable
fun Badge(text: String, color: Color = Color.White.copy(alpha = 0.18f)) {
    Box(Modifier.clip(RoundedCornerShape(3.dp)).background(color).padding(horizontal = 4.dp, vertical = 1.dp), contentAlignment = Alignment.TopStart) {
        Text(text, color = Color.White, fontSize = 8.sp, fontWeight = FontWeight.Bold)
    }
}
