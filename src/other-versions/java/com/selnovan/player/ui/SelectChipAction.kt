/*
 * Selects a chip by writing its name into the shared chip state.
 */
package com.selnovan.player.ui

import androidx.compose.runtime.MutableState

private class SelectChipAction(
    private val chip: Chip,
    private val chipState: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        chipState.value = chip.name
        return
    }
}
