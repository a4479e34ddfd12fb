package com.selnovan.player.ui

import androidx.compose.runtime.MutableState
import com.selnovan.player.GroupMode

// Switches the grouping mode and resets the selected group.
internal class ModeSelectAction(
    private val mode: GroupMode,
    private val modeState: MutableState<GroupMode>,
    private val groupKeyState: MutableState<String?>,
) : Function0<Unit> {
    /**
     * The key is cleared after the mode changes, so no key chosen under the previous mode stays
     * selected.
     */
    override fun invoke() {
        modeState.value = mode
        groupKeyState.value = null
    }
}
