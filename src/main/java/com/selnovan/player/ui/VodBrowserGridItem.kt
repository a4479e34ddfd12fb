/*
 * Renders one cell of a lazy VOD grid by taking the item at the given index, deriving its
 * progress, favorite flag and season subtitle, and passing them to PosterTile. Progress is looked
 * up only for movies, under a key built from provider id and item id, while season counts come
 * from the controller for any kind. Focus requesters let the first shown item act as the grid's
 * entry point and let focus return to the last opened item. The focus, long-press and click
 * callbacks are remembered per item and share the lastOpened, focusedItem, menuReturn and menu
 * states with the rest of the browser.
 */
package com.selnovan.player.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.selnovan.engine.Profile
import com.selnovan.engine.VodItem
import com.selnovan.engine.VodKind
import com.selnovan.player.AppController
import com.selnovan.player.WatchTarget

/**
 * Grid cell for one VOD item: poster with watch progress, favorite mark and season count.
 */
class VodBrowserGridItem(
    private val items: List<VodItem>,
    private val kind: VodKind,
    private val profile: Profile,
    private val ctrl: AppController,
    private val shown: List<VodItem>,
    private val gridEntry: FocusRequester,
    private val restore: FocusRequester,
    private val lastOpened: MutableState<String?>,
    private val focusedItem: MutableState<VodItem?>,
    private val menuReturn: MutableState<FocusRequester?>,
    private val menu: MutableState<Triple<String, String, List<Pair<String, () -> Unit>>>?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val item = items[index]
        val progress =
            if (kind ==
                VodKind.MOVIE
            ) {
                profile.progressFor(WatchTarget.movieKey(item.providerId, item.id))
            } else {
                null
            }

        val isFav = profile.isVodFavorite(item.key)
        // A bar shows only when there is a position above zero or the item is finished, so an
        // untouched movie gets null. A finished item shows full (1f).
        val fraction =
            progress
                ?.takeIf {
                    it.positionMs > 0L ||
                        it.finished
                }?.let { p -> if (p.finished) 1f else p.fraction }
        val seasons = ctrl.seasonCounts[item.key]
        // A count of 1 gives "1 season" and 3 gives "3 seasons"; with no count the subtitle is
        // null.
        val subtitle = seasons?.let { "$it season${if (it == 1) "" else "s"}" }

        // The entry requester matches by identity against the first shown item, and the restore
        // requester matches by key against lastOpened. One tile can carry both.
        PosterTile(
            item = item,
            favorite = isFav,
            fraction = fraction,
            subtitle = subtitle,
            modifier = Modifier
                .then(if (item === shown.first()) Modifier.focusRequester(gridEntry) else Modifier)
                .then(if (item.key == lastOpened.value) Modifier.focusRequester(restore) else Modifier),
            onFocus = remember(item) { FocusItemAction(item, focusedItem) },
            onLongClick = remember(item, kind, profile, ctrl) {
                // The builder receives the restore requester and menuReturn so focus can be placed
                // again after the menu closes.
                ItemMenuBuilder(
                    item,
                    restore,
                    kind,
                    profile,
                    lastOpened,
                    menuReturn,
                    ctrl,
                    menu,
                )
            },
            onClick = remember(item, ctrl) { VodItemOpenAction(item, ctrl, lastOpened) },
        )
    }
}
