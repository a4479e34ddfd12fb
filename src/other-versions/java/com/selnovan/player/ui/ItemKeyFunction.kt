/*
 * Turns a per-audiobook key lambda into an index-based one; i must be a valid index into items.
 */
package com.selnovan.player.ui

import com.selnovan.engine.Audiobook

class ItemKeyFunction(
    private val key: (Audiobook) -> Any,
    private val items: List<Audiobook>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
