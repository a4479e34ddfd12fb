package com.selnovan.player.ui

import androidx.compose.runtime.MutableState

/**
 * State holds just the chip's name, keeping it a plain String.
 */
internal class ChipSelectAction(
    private val chip: Chip,
    private val chipState: MutableState<String>,
) : Function0<Unit> {
    // Selects the chip by its name.
    override fun invoke() {
        chipState.value = chip.name
    }
}
