/*
 * Draws one channel search result as a tile in a lazy list, with its favorite mark, its focus
 * target and three actions tied to that result's index.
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
import com.selnovan.engine.SortedChannel
import com.selnovan.player.AppController
import com.selnovan.player.key

class SearchIndexedItem(
    private val items: List<Any?>,
    private val profile: Profile,
    private val restoreRequester: FocusRequester,
    private val ctrl: AppController,
    private val results: List<SortedChannel>,
    private val restoreKey: MutableState<String>,
    private val menu: MutableState<SortedChannel?>
) { @Composable operator fun invoke(scope: LazyItemScope, i: Int) {
                // Items must hold a SortedChannel at this index, or the cast throws.
                val ch = items[i] as SortedChannel
                // Only the tile whose key equals restoreKey gets the focus requester; playback
                // uses index i into results, so results must line up with items index by index.
                ChannelTile(
                    ch, profile.favorites.contains(ch.key()), Modifier.width(150.dp).then(if (restoreKey.value == ch.key()) Modifier.focusRequester(restoreRequester) else Modifier),
                    SearchNoOpAction, SearchChannelSelectAction(ch, restoreKey, menu),
                    SearchResultPlayAction(ctrl, results, i)
                )
            } }
