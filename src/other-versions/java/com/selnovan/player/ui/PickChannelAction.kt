/*
 * On a channel pick, stores the current grouping mode and, for a real selected group, its key on
 * the controller, then hands the shown list and picked index to onPick.
 */
package com.selnovan.player.ui

import androidx.compose.runtime.MutableState
import com.selnovan.engine.SortedChannel
import com.selnovan.player.AppController
import com.selnovan.player.GroupMode

internal class PickChannelAction(
    private val ctrl: AppController,
    private val selected: Group?,
    private val onPick: (List<SortedChannel>, Int) -> Unit,
    private val shown: List<SortedChannel>,
    private val index: Int,
    private val modeState: MutableState<GroupMode>,
) : Function0<Unit> {
    override fun invoke() {
        // The mode is read when the click happens, not when this action was built.
        val mode = modeState.value
        ctrl.liveMode = mode
        // The synthetic "__current__" group persists no group key.
        if (selected != null && selected.key != "__current__") {
            // With no selected group, liveGroupKey keeps its previous value.
            ctrl.liveGroupKey = selected.key
        }
        // onPick runs last, after liveMode and liveGroupKey have been written.
        onPick(shown, index)
    }
}
