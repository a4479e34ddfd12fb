/*
 * Loads the VOD categories for one kind, filters them by the profile and groups them, then loads
 * the posters for the chosen category or, for "All", gathers them from the controller's index. The
 * selection lives in the controller as vodGroupKey and vodCategoryKey per kind; this screen reads
 * both on each composition and falls back when a saved key no longer matches. Two produceState
 * loads run in a chain, first the categories and then the items keyed on group, category and index
 * readiness; each resets to Loading and rethrows cancellation. Focus requesters link the group
 * list, the chips and the grid, and shared menu and focus-return state restores focus after a menu
 * or detail page closes.
 */
package com.selnovan.player.ui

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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnovan.engine.VodCategory
import com.selnovan.engine.VodGroup
import com.selnovan.engine.VodItem
import com.selnovan.engine.VodKind
import com.selnovan.engine.VodNames
import com.selnovan.engine.allowsVodCategory
import com.selnovan.engine.allowsVodItem
import com.selnovan.player.AppController
import kotlinx.coroutines.CancellationException

/**
 * The MOVIES and SERIES tabs: the language groups on the left (focus picks one), the group's
 * categories as chips ("All" reads the whole index), the posters newest first. OK on a poster
 * opens its detail; holding OK on a group, chip or poster opens its favourite and block menu.
 */
@Composable
fun VodBrowser(ctrl: AppController, kind: VodKind) {
    // Without a profile the tab draws nothing.
    val profile = ctrl.profile ?: return
    // Bumping reload changes a produceState key, which restarts the category load; Try again
    // relies on this.
    var reload by remember { mutableIntStateOf(0) }
    val catLoad by produceState<Load<List<VodCategory>>>(Load.Loading, kind, reload) {
        value = Load.Loading
        value = try {
            Load.Ok(ctrl.loadVodCategories(kind))
        } catch (e: CancellationException) {
            // A load left behind by a newer one must not overwrite its state.
            throw e
        } catch (e: Exception) {
            Load.Err(AppController.friendly(e))
        }
    }
    // Categories are filtered by the profile before grouping, so groups are built only from
    // categories the profile allows.
    val groups = when (val l = catLoad) {
        is Load.Ok -> VodNames.groups(l.value.filter { profile.allowsVodCategory(it) })
        is Load.Err -> {
            Column(Modifier.padding(24.dp)) {
                Note(l.message)
                FocusButton("Try again") { reload++ }
            }
            // Returns from the composable, so the error column is all that shows.
            return
        }
        Load.Loading -> return Note("Loading the ${kind.label.lowercase()} categories...")
    }
    if (groups.isEmpty()) return Note("No ${kind.label.lowercase()} to show.")

    // The saved group key is used only while it still matches a group, otherwise the first group
    // is taken; groups is non-empty here because of the check above.
    val groupKey = ctrl.vodGroupKey[kind]?.takeIf { k -> groups.any { it.key == k } } ?: groups.first().key
    val categories = groups.first { it.key == groupKey }.categories
    // With a single category "All" would show the same posters, so the chip is left out and that
    // category is chosen.
    val hasAll = categories.size > 1
    // A null selection means All; a saved key that no longer matches falls back to All when there
    // are several categories, or to the only one.
    val selectedCategory = categories.firstOrNull { it.key == ctrl.vodCategoryKey[kind] }
        ?: if (hasAll) null else categories.first()
    // "All" lists the group's categories out of the index, which is built once per kind.
    LaunchedEffect(kind) { ctrl.ensureVodIndex(kind) }
    // Non-null only when All is selected and the index for this kind is Ready, so for a single
    // category index changes do not restart its load.
    val ready = (ctrl.vodIndex[kind] as? AppController.VodIndexState.Ready).takeIf { selectedCategory == null }
    val itemsLoad by produceState<Load<List<VodItem>>>(Load.Loading, groupKey, selectedCategory?.key, ready) {
        value = Load.Loading
        value = try {
            // For All, the items are taken from the index by the group's "providerId:id" keys; if
            // the index is not ready the block returns and the state stays Loading until ready
            // changes the key.
            Load.Ok(newestFirstItems(
                if (selectedCategory != null) ctrl.loadVodItems(selectedCategory)
                else wantedVodItems(ready ?: return@produceState, categories.map { "${it.providerId}:${it.id}" }.toSet()),
            ))
        } catch (e: CancellationException) {
            // A load left behind by a newer one must not overwrite its state.
            throw e
        } catch (e: Exception) {
            Load.Err(AppController.friendly(e))
        }
    }
    // Items are filtered again by the profile, so a blocked title inside an allowed category stays
    // hidden; while loading or on error the list is empty.
    val shown = (itemsLoad as? Load.Ok)?.value?.filter { profile.allowsVodItem(it) }.orEmpty()

    val selectedGroupReq = remember { FocusRequester() }
    val chipEntry = remember { FocusRequester() }
    val gridEntry = remember { FocusRequester() }
    val restore = remember { FocusRequester() }
    // lastOpened, focusedItem, menuReturn and menu are handed to the row, chip and grid helpers as
    // State objects, so those helpers can read and write them.
    val lastOpened = remember { mutableStateOf<String?>(null) }
    val focusedItem = remember { mutableStateOf<VodItem?>(null) }
    val menuReturn = remember { mutableStateOf<FocusRequester?>(null) }
    val menu = remember { mutableStateOf<Triple<String, String, List<Pair<String, () -> Unit>>>?>(null) }
    // Once the menu or the detail page closes, focus goes back to what opened it.
    LaunchedEffect(menu.value, ctrl.vodDetail) {
        // Does nothing while either is open; the effect reruns once both have closed.
        if (menu.value != null || ctrl.vodDetail != null) return@LaunchedEffect
        // Falls back to restore when no opener was recorded; runCatching absorbs a request on a
        // requester that is not attached.
        runCatching { (menuReturn.value ?: restore).requestFocus() }
        // Cleared so a later close with no new opener goes to restore.
        menuReturn.value = null
    }

    Box(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxSize()) {
            LazyColumn(Modifier.width(240.dp).fillMaxHeight().background(SidePanel)) {
                // Each group row gets chipEntry when no posters are shown and gridEntry otherwise,
                // so the grid's requester is only handed out while the grid is drawn.
                items(groups.size, VodGroupKeyAt(VodGroup::key, groups), VodGroupTypeAt(VodGroupNoKey, groups)) { i ->
                    vodPickerGroupRowContent(
                        groups, i, groupKey, profile, kind, selectedGroupReq,
                        if (shown.isEmpty()) chipEntry else gridEntry, ctrl, menuReturn, menu,
                    )
                }
            }
            Column(Modifier.weight(1f).padding(horizontal = 24.dp, vertical = 10.dp)) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                    if (hasAll) item {
                        // All clears the saved category key for this kind, so the next composition
                        // selects null.
                        MenuText("All", selectedCategory == null, Modifier.focusRequester(chipEntry)) { ctrl.vodCategoryKey.remove(kind) }
                    }
                    items(categories.size, VodCategoryKeyAt(VodCategory::key, categories), VodCategoryTypeAt(VodCategoryNoKey, categories)) { i ->
                        vodPickerCategoryChipContent(
                            categories, i, selectedCategory, hasAll, categories, chipEntry, profile, ctrl, kind, menuReturn, menu,
                        )
                    }
                }
                val f = focusedItem.value
                // Joins the focused poster's title, year and genre, skipping missing ones, e.g.
                // "Heat   -   1995   -   Crime"; empty when nothing is focused.
                Text(
                    if (f == null) "" else listOfNotNull(f.title, f.year?.toString(), f.genre).joinToString("   -   "),
                    color = TextDim, fontSize = 12.sp, maxLines = 1, modifier = Modifier.padding(vertical = 6.dp),
                )
                when (val l = itemsLoad) {
                    // For All the loading note shows the index's own progress text or failure
                    // message; for a single category it reads Loading.
                    Load.Loading -> Note(
                        when (val s = ctrl.vodIndex[kind].takeIf { selectedCategory == null }) {
                            is AppController.VodIndexState.Building -> s.text
                            is AppController.VodIndexState.Failed -> s.message
                            else -> "Loading..."
                        },
                    )
                    is Load.Err -> Note(l.message)
                    is Load.Ok -> if (shown.isEmpty()) Note("Nothing here.") else LazyVerticalGrid(
                        GridCells.Adaptive(118.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        val cell = VodBrowserGridItem(
                            shown, kind, profile, ctrl, shown, gridEntry, restore, lastOpened, focusedItem, menuReturn, menu,
                        )
                        // Cells are keyed on VodItem.key, so the lazy grid matches cells to
                        // posters by key when the list changes.
                        items(shown.size, { shown[it].key }, contentType = VodBrowserItemType({ null }, shown)) { i -> cell(this, i) }
                    }
                }
            }
        }
        // Drawn after the row inside the box so the menu sits on top; dismissing it clears menu,
        // which runs the focus-return effect above.
        menu.value?.let { (title, sub, actions) -> ActionMenu(title, sub, actions) { menu.value = null } }
    }
}
