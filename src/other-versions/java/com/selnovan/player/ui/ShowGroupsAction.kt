/*
 * Each call sets showGroupsState to true; repeated calls leave it true.
 */
package com.selnovan.player.ui

import androidx.compose.runtime.MutableState

internal class ShowGroupsAction(private val showGroupsState: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        showGroupsState.value = true
    }
}
