package com.selnovan.player.ui

import com.selnovan.engine.Audiobook
import com.selnovan.engine.LibriVox

/** Charge les résultats de la recherche LibriVox. */
class SearchBooks(val submitted: String) {
    /**
     * Suspends, so call it from a coroutine; submitted goes unchanged to LibriVox.
     */
    suspend operator fun invoke(): List<Audiobook> =
        LibriVox.search(submitted)
}
