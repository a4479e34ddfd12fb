/*
 * Fetches LibriVox's newest audiobooks for the given languages through a suspending invoke call.
 */
package com.selnovan.player.ui

import com.selnovan.engine.Audiobook
import com.selnovan.engine.LibriVox

/** Charge les nouveautés LibriVox. */
class NewestBooks(val langs: Set<String>) {
    suspend operator fun invoke(): List<Audiobook> =
        LibriVox.newest(langs)
}
