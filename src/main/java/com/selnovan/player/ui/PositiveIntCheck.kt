package com.selnovan.player.ui

/** Predicate that is true for positive values. */
internal class PositiveIntCheck : suspend (Int) -> Boolean {
    /**
     * Zero and negative values give false.
     */
    override suspend fun invoke(it: Int): Boolean = it > 0
}
