/*
 * Reopens a prepared menu spec and records the group's restore id, which is its key prefixed with
 * g:.
 */
package com.selnovan.player.ui

import androidx.compose.runtime.MutableState

private class SelectGroupAction(
    private val group: Group,
    private val spec: MenuSpec,
    private val restoreIdState: MutableState<String>,
    private val menuState: MutableState<MenuSpec>,
) : Function0<Unit> {
    override fun invoke() {
        restoreIdState.value = "g:${group.key}"
        menuState.value = spec
        return
    }
}
