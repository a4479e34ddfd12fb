/*
 * When invoked, copies the given group's key into the shared groupKeyState, replacing whatever
 * value it held before.
 */
package com.selnovan.player.ui

import androidx.compose.runtime.MutableState

internal class GroupKeySelectAction(
    private val group: Group,
    private val groupKeyState: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        groupKeyState.value = group.key
    }
}
