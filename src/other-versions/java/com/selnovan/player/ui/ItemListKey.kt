/*
 * Turns a lazy-list index into its ArchiveItem and returns the wrapped key function's key.
 */
package com.selnovan.player.ui

import com.selnovan.engine.ArchiveItem

class ItemListKey(
    private val key: Function1<Any?, Any>,
    private val items: List<ArchiveItem>
) : Function1<Any?, Any> {
    override fun invoke(p1: Any?): Any = key(items[(p1 as Number).toInt()])
}
