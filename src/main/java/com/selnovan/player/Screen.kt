package com.selnovan.player

import com.selnovan.engine.SortedChannel

/**
 * Sealed, so a `when` over screens must handle every case listed here.
 */
sealed interface Screen {
    data object Splash : Screen
    data class Setup(val firstRun: Boolean) : Screen
    data object LocalWelcome : Screen
    /** Profile selection screen. */
    data object ProfilePicker : Screen
    data object Main : Screen
    /** A list you're watching. [index] is its position in [targets]; [startMs] is where playback starts. */
    data class Watch(val targets: List<WatchTarget>, val index: Int, val startMs: Long) : Screen
    /**
     * [index] is a position in [channels].
     */
    data class Player(val channels: List<SortedChannel>, val index: Int) : Screen
    /** A list of pictures you're scrolling. [index] is the one shown. */
    data class Pictures(val items: List<PictureItem>, val index: Int) : Screen
}
