/*
 * Draws one video search result as a poster tile in a lazy list, with its favorite mark, season
 * label, focus target, and select and open actions.
 */
package com.selnovan.player.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.selnovan.engine.Profile
import com.selnovan.engine.VodItem
import com.selnovan.player.AppController

class SearchItem(
    private val items: List<Any?>,
    private val profile: Profile,
    private val ctrl: AppController,
    private val restoreRequester: FocusRequester,
    private val restoreKey: MutableState<String>,
    private val vodMenu: MutableState<VodItem?>
) { @Composable operator fun invoke(scope: LazyItemScope, i: Int) {
                // Items must hold a VodItem at this index, or the cast throws.
                val v = items[i] as VodItem
                // Season label: a count of 1 gives "1 season", 3 gives "3 seasons", and no count
                // gives null; only the tile matching restoreKey gets the focus requester.
                PosterTile(
                    v, profile.isVodFavorite(v.key), null, seasons = ctrl.seasonCounts[v.key]?.let { "$it season" + if (it == 1) "" else "s" },
                    modifier = Modifier.width(112.dp).then(if (restoreKey.value == v.key) Modifier.focusRequester(restoreRequester) else Modifier),
                    onSelect = VodSelectAction(v, restoreKey, vodMenu),
                    onOpen = VodDetailAction(v, ctrl, restoreKey)
                )
            } }
