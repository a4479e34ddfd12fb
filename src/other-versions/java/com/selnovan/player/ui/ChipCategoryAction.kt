/*
 * Opens a category menu for a chip, passing its keys as prefix and value pairs.
 */
package com.selnovan.player.ui

import androidx.compose.runtime.MutableState

import com.selnovan.player.AppController

private class ChipCategoryAction(
    private val chip: Chip,
    private val ctrl: AppController,
    private val restoreIdState: MutableState<String>,
    private val menuState: MutableState<MenuSpec>,
) : Function0<Unit> {
    override fun invoke() {
        // Split at the first colon: a:b:c gives (a, b:c); a key with no colon gives itself twice.
        val pairs = chip.keys.map { key ->
            key.substringBefore(':') to key.substringAfter(':')
        }
        // No keys means no restore id and no menu.
        if (pairs.isNotEmpty()) {
            restoreIdState.value = "c:${chip.name}"
            menuState.value = MenuSpec(
                title = chip.name,
                sub = "Category - ${chip.count} channels here",
                items = categoryActions(ctrl, pairs, chip.name),
            )
        }
        return
    }
}
