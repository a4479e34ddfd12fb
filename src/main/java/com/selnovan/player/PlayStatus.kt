package com.selnovan.player

/** What the player is doing, as the screens show it. */
sealed interface PlayStatus {
    data object Idle : PlayStatus
    data object Connecting : PlayStatus
    data object Playing : PlayStatus
    data class Failed(val text: String) : PlayStatus
}
