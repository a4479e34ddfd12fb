/*
 * Draws one grouping-mode row of a lazy list as MenuText, marked selected when it equals
 * modeState's current value; clicking it runs ModeSelectAction, which sets the mode and clears
 * groupKeyState.
 */
package com.selnovan.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.selnovan.player.GroupMode

internal class ModeItemContent(
    private val items: List<Any?>,
    private val modeState: MutableState<GroupMode>,
    private val groupKeyState: MutableState<String?>,
) : Function2<LazyItemScope, Int, Unit> {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Every item in items must be a GroupMode, or this cast fails.
        val m = items[i] as GroupMode
        // remember is keyed on the mode's ordinal, so the cached action is rebuilt if a different
        // mode lands at this index.
        MenuText(m.label, selected = m == modeState.value, onClick = remember(m.ordinal) { ModeSelectAction(m, modeState, groupKeyState) })
    }
}
