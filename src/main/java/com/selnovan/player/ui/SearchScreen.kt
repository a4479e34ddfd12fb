/*
 * Renders the search screen, where one query string held on the controller drives live results for
 * channels, movies and series. Both the on-screen keyboard and hardware key events write to that
 * query, and each change recomputes the channel matches and the per-kind VOD matches. Channel
 * matches come from a profile-filtered catalog. VOD matches come from per-kind indexes, filtered
 * by the item and category rules. A long press on a result opens an action menu, and closing that
 * menu hands focus back to the last focused result card.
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
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnovan.engine.Profile
import com.selnovan.engine.SearchIndex
import com.selnovan.engine.SortedChannel
import com.selnovan.engine.VodCategory
import com.selnovan.engine.VodItem
import com.selnovan.engine.VodKind
import com.selnovan.engine.allowsVodCategory
import com.selnovan.engine.allowsVodItem
import com.selnovan.engine.rules
import com.selnovan.player.AppController
import com.selnovan.player.CatalogState
import com.selnovan.player.key as channelKey
import kotlinx.coroutines.delay

/**
 * Caps only typing, through type(). Backspace and Clear are unaffected, so once the query holds 40
 * characters, further letters are ignored until one is erased.
 */
private const val MAX_QUERY = 40

/**
 * Each string is one keyboard row and each character becomes a KeyCap. Typed characters are
 * lowercased, so pressing "Q" appends "q".
 */
private val keyRows = listOf("1234567890", "QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM")

/**
 * TV search screen: an on-screen keyboard on the left, live results for channels, movies and
 * series on the right. Keys typed on a hardware keyboard anywhere on the screen go into the query too.
 */
@Composable
fun SearchScreen(ctrl: AppController) {
    // Without an active profile the screen renders nothing at all.
    val profile = ctrl.profile ?: return
    val catalogState = ctrl.catalogState
    val baseCatalog = (catalogState as? CatalogState.Ready)?.catalog
    if (baseCatalog == null) {
        // Runs once while this branch stays in composition. When catalogState later becomes Ready,
        // recomposition skips this block and builds the real screen.
        LaunchedEffect(Unit) { ctrl.ensureCatalog() }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Loading the channel list...", color = TextDim, fontSize = 15.sp)
        }
        return
    }

    // The index only covers channels the profile's rules allow.
    val catalog = remember(baseCatalog, profile.blocks, profile.kind, profile.kidsPreset) {
        // The keys are the base catalog and the three profile fields the rules read here. A change
        // to any of them re-filters, which in turn rebuilds the index below.
        rules(profile).apply(baseCatalog)
    }
    val index = remember(catalog) { SearchIndex(catalog.channels) }
    val query = ctrl.searchQuery
    // Recomputed on every query change. Both the hardware and on-screen paths write
    // ctrl.searchQuery, so this sees every edit.
    val results = remember(index, query) { index.search(query) }

    // A non-null value shows the channel ActionMenu at the bottom of the Box. Setting it back to
    // null closes the menu.
    var selected by remember { mutableStateOf<SortedChannel?>(null) }

    // VOD matches (movies/series) show below channels.
    var selectedVod by remember { mutableStateOf<VodItem?>(null) }
    // Asks for both VOD indexes once when the screen enters composition. The results below pick
    // them up through ctrl.vodIndex as their states change.
    LaunchedEffect(Unit) {
        ctrl.ensureVodIndex(VodKind.MOVIE)
        ctrl.ensureVodIndex(VodKind.SERIES)
    }
    // A failed load falls back to an empty map. Keys pair providerId with the category id, so
    // equal category ids from different providers stay distinct.
    val movieCats by produceState(initialValue = emptyMap<Pair<String, String>, VodCategory>()) {
        value = runCatching { ctrl.loadVodCategories(VodKind.MOVIE) }
            .getOrDefault(emptyList())
            .associateBy { it.providerId to it.id }
    }
    val seriesCats by produceState(initialValue = emptyMap<Pair<String, String>, VodCategory>()) {
        value = runCatching { ctrl.loadVodCategories(VodKind.SERIES) }
            .getOrDefault(emptyList())
            .associateBy { it.providerId to it.id }
    }
    val movieIndexState = ctrl.vodIndex[VodKind.MOVIE]
    // ctrl.vodIndex[MOVIE] is one of the keys, so the results recompute when that index moves from
    // Building to Ready, even if the query is unchanged.
    val movieResults = remember(query, movieIndexState, movieCats, profile.blocks, profile.vodBlockedLangs, profile.vodBlockedItems, profile.kind, profile.kidsPreset) {
        searchVod(ctrl, query, profile, VodKind.MOVIE, movieCats)
    }
    val seriesIndexState = ctrl.vodIndex[VodKind.SERIES]
    val seriesResults = remember(query, seriesIndexState, seriesCats, profile.blocks, profile.vodBlockedLangs, profile.vodBlockedItems, profile.kind, profile.kidsPreset) {
        searchVod(ctrl, query, profile, VodKind.SERIES, seriesCats)
    }
    // True while either index is still building. It stops the headline from claiming "Nothing
    // found" before VOD results can exist.
    val vodIndexing = ctrl.vodIndex.values.any { it is AppController.VodIndexState.Building }

    val kbdFocus = remember { FocusRequester() }
    val resultsFocus = remember { FocusRequester() }
    // Key of the result that last had focus; focus returns there after the action menu closes.
    var lastFocusedKey by remember { mutableStateOf<String?>(null) }

    // Tracks whether a menu was open, so that focus is requested only on the transition from open
    // to closed and not on the first composition.
    var wasOverlayOpen by remember { mutableStateOf(false) }
    LaunchedEffect(selected, selectedVod) {
        if (selected != null || selectedVod != null) wasOverlayOpen = true
        else if (wasOverlayOpen) {
            wasOverlayOpen = false
            // The action menu closed: give focus back to the results.
            delay(60)
            // resultsFocus is attached only to the card whose key equals lastFocusedKey. If that
            // card is not composed, requestFocus throws, and runCatching swallows the error so
            // focus just stays where it is.
            runCatching { resultsFocus.requestFocus() }
        }
    }

    // Initial focus goes to the "Q" key, the only KeyCap carrying kbdFocus.
    LaunchedEffect(Unit) { runCatching { kbdFocus.requestFocus() } }

    fun type(s: String) {
        if (ctrl.searchQuery.length < MAX_QUERY) ctrl.searchQuery = ctrl.searchQuery + s
    }

    fun backspace() {
        // dropLast(1) on an empty query returns "", so Delete on an empty bar is harmless.
        ctrl.searchQuery = ctrl.searchQuery.dropLast(1)
    }

    Box(
        // Hardware keys: letters, digits and space type; Backspace/Delete erase.
        Modifier.fillMaxSize().onKeyEvent { e ->
            if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
            when (e.key) {
                Key.Backspace, Key.Delete -> { backspace(); true }
                else -> {
                    val c = e.utf16CodePoint.toChar()
                    // Control characters below 32 are rejected. Shift+A arrives as 'A', passes
                    // isLetterOrDigit, and is appended as "a".
                    if (e.utf16CodePoint in 32..65535 && (c.isLetterOrDigit() || c == ' ')) {
                        type(c.lowercaseChar().toString())
                        true
                    } else false
                }
            }
        },
        contentAlignment = Alignment.TopStart,
    ) {
        Row(Modifier.fillMaxSize()) {
            // On-screen keyboard + query — always visible on the left.
            Column(
                Modifier.width(380.dp).fillMaxHeight().background(Color(0xFF080B10)).padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                SearchBar(query)
                Spacer(Modifier.height(12.dp))
                OnScreenKeyboard(
                    focusRequester = kbdFocus,
                    onType = { ch -> type(ch) },
                    onBackspace = { backspace() },
                    onClear = { ctrl.searchQuery = "" },
                )
            }

            // Results — fills the rest of the screen.
            Column(
                Modifier.fillMaxSize().padding(start = 14.dp, top = 12.dp, end = 14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The length is measured after trimming, so "  a " counts as one character and
                // still shows the hint.
                val shortQuery = query.trim().length < SearchIndex.MIN_QUERY
                val totalHits = results.size + movieResults.size + seriesResults.size
                val headline = when {
                    shortQuery -> "Type at least 2 letters"
                    // With no hits but an index still building, the headline stays "Results for"
                    // because VOD rows may still arrive.
                    totalHits == 0 && !vodIndexing -> "Nothing found for \"$query\""
                    else -> "Results for \"$query\""
                }
                Text(
                    headline,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Black,
                    color = if (shortQuery || (totalHits == 0 && !vodIndexing)) TextDim else Color.White,
                    modifier = Modifier.padding(bottom = 6.dp),
                )
                if (shortQuery) {
                    Text(
                        "Use the keys on the left, or type on a keyboard. Searches channels, movies and series.\n" +
                            "Press OK on a result to watch it. Hold OK for favorites.",
                        fontSize = 13.sp,
                        color = TextDim,
                    )
                }

                LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Channel rows appear only for a long-enough query that has at least one
                    // match.
                    if (!shortQuery && results.isNotEmpty()) {
                        item(key = "h-ch") { RowTitle("CHANNELS", results.size) }
                        item(key = "r-ch") {
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // At most 60 cards are shown, but RowTitle shows the full count
                                // and play() receives the whole results list with the card's
                                // index, so playback can move on to matches beyond the first 60.
                                itemsIndexed(results.take(60), key = { _, ch -> channelKey(ch) }) { i, ch ->
                                    val chKey = channelKey(ch)
                                    ResultCard(
                                        ch.name,
                                        Modifier
                                            .then(if (lastFocusedKey == chKey) Modifier.focusRequester(resultsFocus) else Modifier)
                                            .onFocusChanged { if (it.isFocused) lastFocusedKey = chKey },
                                        onLongClick = { selected = ch },
                                        onClick = { ctrl.play(results, i) },
                                    )
                                }
                            }
                        }
                    }
                    // Movies and series rows; while an index is building or has failed, its status shows instead.
                    val vodRows = listOf(
                        Triple(VodKind.MOVIE, movieResults, "MOVIES"),
                        Triple(VodKind.SERIES, seriesResults, "SERIES"),
                    )
                    for ((kind, hits, label) in vodRows) {
                        // VOD rows are skipped entirely when the query is short or no VOD
                        // providers are configured, so no status text appears then either.
                        if (shortQuery || ctrl.vodProviders().isEmpty()) continue
                        val state = ctrl.vodIndex[kind]
                        if (state is AppController.VodIndexState.Building ||
                            state is AppController.VodIndexState.Failed) {
                            item(key = "h-$label") { RowTitle(label, null) }
                            item(key = "s-$label") {
                                val msg = (state as? AppController.VodIndexState.Building)?.text
                                    ?: (state as AppController.VodIndexState.Failed).message
                                Text(msg, fontSize = 12.sp,
                                    color = if (state is AppController.VodIndexState.Failed) Danger else TextDim)
                            }
                            continue
                        }
                        if (hits.isNotEmpty()) {
                            item(key = "h-$label") { RowTitle(label, hits.size) }
                            item(key = "r-$label") {
                                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // Unlike channels, every VOD hit is composed in the row. Item
                                    // keys must be unique within the row.
                                    items(hits, key = { it.key }) { v ->
                                        ResultCard(
                                            v.title,
                                            Modifier
                                                .then(if (lastFocusedKey == v.key) Modifier.focusRequester(resultsFocus) else Modifier)
                                                .onFocusChanged { if (it.isFocused) lastFocusedKey = v.key },
                                            onLongClick = { selectedVod = v },
                                            onClick = { ctrl.vodDetail = v },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Action sheet for the chosen movie or series.
        selectedVod?.let { v ->
            val favLabel = if (profile.isVodFavorite(v.key)) "Remove from favorites" else "Add to favorites"
            // The favourite label is worked out when the menu composes from the profile, so it
            // reflects the state at the moment the menu opens.
            val toggle: () -> Unit = { ctrl.toggleVodFavorite(v) }
            ActionMenu(
                v.title,
                listOfNotNull(v.year?.toString(), if (v.kind == VodKind.SERIES) v.kind.label else v.kind.label.dropLast(1)).joinToString("  -  "),
                listOf(favLabel to toggle),
                { selectedVod = null },
            )
        }
        // Action sheet for the chosen channel.
        selected?.let { ch ->
            ActionMenu(
                ch.name,
                listOfNotNull(ch.country?.name, ch.categoryName.takeIf { it.isNotBlank() }).joinToString("  -  "),
                channelActions(ctrl, ch),
                { selected = null },
            )
        }
    }
}

/** Pull local index matches and keep only the items the Kids/profile filters allow. */
private fun searchVod(
    ctrl: AppController,
    query: String,
    profile: Profile,
    kind: VodKind,
    categories: Map<Pair<String, String>, VodCategory>,
): List<VodItem> {
    // Returns no matches until this kind's index is Ready. Building and Failed states are shown as
    // status rows instead.
    val index = (ctrl.vodIndex[kind] as? AppController.VodIndexState.Ready)?.search
        ?: return emptyList()
    // The filter runs for each candidate item, so blocked items never reach the result list.
    return index.search(query) { item ->
        vodAllowed(profile, categories, item)
    }
}

/**
 * The item-level rule is checked first. Items with no category id, or whose category is not in the
 * map (for example after a failed category load), pass. Otherwise the category rule decides.
 */
private fun vodAllowed(
    profile: Profile,
    categories: Map<Pair<String, String>, VodCategory>,
    item: VodItem,
): Boolean {
    if (!allowsVodItem(profile, item)) return false
    val catId = item.categoryId ?: return true
    val cat = categories[item.providerId to catId] ?: return true
    return allowsVodCategory(profile, cat)
}

@Composable
private fun RowTitle(label: String, count: Int?) {
    // A null count renders the bare label, which the Building and Failed status rows use.
    Text(
        if (count != null) "$label   $count" else label,
        fontSize = 12.sp,
        fontWeight = FontWeight.Black,
        color = SelnovanCyan,
        letterSpacing = 1.2.sp,
        modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
    )
}

@Composable
private fun SearchBar(query: String) {
    val shape = RoundedCornerShape(10.dp)
    Box(
        Modifier.fillMaxWidth().height(46.dp).clip(shape)
            .background(Panel).border(2.dp, SelnovanCyan.copy(alpha = 0.6f), shape)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // An empty query shows the placeholder. Otherwise the text is followed by a bar drawn as a
        // cursor, on a single line.
        if (query.isEmpty()) {
            Text("Search channels, movies, series...", color = TextDim, fontSize = 15.sp)
        } else {
            Text(query + "|", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}

@Composable
private fun OnScreenKeyboard(
    focusRequester: FocusRequester,
    onType: (String) -> Unit,
    onBackspace: () -> Unit,
    onClear: () -> Unit,
) {
    Column(
        Modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Widths line up. Ten keys of 31dp with nine 4dp gaps make 346dp, and the bottom row gives
        // Space 4×31+12 = 136dp and Delete and Clear 3×31+8 = 101dp each, which with two gaps
        // totals 346dp.
        val keyW = 31.dp
        keyRows.forEachIndexed { rowIdx, row ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                row.forEachIndexed { colIdx, ch ->
                    val mod = if (rowIdx == 1 && colIdx == 0) Modifier.focusRequester(focusRequester) else Modifier
                    KeyCap(ch.toString(), keyW, mod) { onType(ch.lowercaseChar().toString()) }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // The fixed extra widths equal the gaps the wide key spans: three gaps for Space and
            // two for the others.
            KeyCap("Space", keyW * 4 + 12.dp, onClick = { onType(" ") })
            KeyCap("Delete", keyW * 3 + 8.dp, onClick = onBackspace)
            KeyCap("Clear", keyW * 3 + 8.dp, onClick = onClear)
        }
    }
}

/**
 * onFocusChanged sits before focusable() so it observes this key's own focus target. That state
 * drives the highlighted colours.
 */
@Composable
private fun KeyCap(label: String, width: Dp, modifier: Modifier = Modifier, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(6.dp)
    Box(
        modifier
            .dpadClick(onClick = onClick)
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .width(width)
            .height(38.dp)
            .clip(shape)
            .background(if (focused) SelnovanCyan else Panel)
            .border(1.dp, if (focused) Color.White else Color.White.copy(alpha = 0.12f), shape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (focused) Color.Black else Color.White,
            fontSize = if (label.length == 1) 15.sp else 11.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
        )
    }
}

/**
 * The caller's modifier comes first, so its focusRequester and focus observer apply to this card's
 * focusable. The long-press and click handlers both go to dpadClick.
 */
@Composable
private fun ResultCard(title: String, modifier: Modifier, onLongClick: () -> Unit, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier
            .dpadClick(onLongClick, onClick)
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .width(180.dp)
            .height(64.dp)
            .clip(shape)
            .background(if (focused) SelnovanCyan else Panel)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Titles wrap to at most two lines inside the fixed 180×64dp card.
        Text(
            title,
            color = if (focused) Color.Black else Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
        )
    }
}
