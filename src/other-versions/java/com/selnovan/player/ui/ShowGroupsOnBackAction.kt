/*
 * Writes true to showGroupsState on every call, the same write ShowGroupsAction makes.
 */
package com.selnovan.player.ui

import androidx.compose.runtime.MutableState

// Shows the group list again.
internal class ShowGroupsOnBackAction(private val showGroupsState: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        showGroupsState.value = true
    }
}
