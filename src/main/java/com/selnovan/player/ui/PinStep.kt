package com.selnovan.player.ui

/** The current step of PIN entry. */
sealed interface PinStep {
    data object None : PinStep
    data object Verify : PinStep
    data object NewEnter : PinStep
    /**
     * Holds the first entry so the second entry can be compared with it.
     */
    data class NewConfirm(val first: String) : PinStep
}
