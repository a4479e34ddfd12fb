/*
 * Draws one row of a lazy list of groups: the item at index i is shown as a GroupRow, flagged
 * selected when its key equals the selected group's key, and only that row gets selectedGroupReq
 * attached.
 */
package com.selnovan.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key

/**
 * As a composable (LazyItemScope, Int) function, an instance can stand in for an item-content
 * lambda.
 */
internal class GroupItemContent(
    private val items: List<Any?>,
    private val selected: Group?,
    private val rightOfGroups: FocusRequester,
    private val selectedGroupReq: FocusRequester,
    private val groupKeyState: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Every item must be a Group, or this cast throws.
        val g = items[i] as Group
        GroupRow(
            title = g.title,
            tag = g.tag,
            count = g.channels.size,
            selected = g.key == selected?.key,
            starred = g.starred,
            flag = g.flag,
            right = rightOfGroups,
            onClick = remember(g) { GroupKeySelectAction(g, groupKeyState) },
            modifier = Modifier
                .keyJump(Key.DirectionRight, rightOfGroups)
                .then(if (g.key == selected?.key) Modifier.focusRequester(selectedGroupReq) else Modifier),
        )
    }
}
