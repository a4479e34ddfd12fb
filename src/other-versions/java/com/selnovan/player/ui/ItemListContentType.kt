/*
 * Turns a lazy-list index into its ArchiveItem and returns the wrapped content-type function's
 * result for that item.
 */
package com.selnovan.player.ui

import com.selnovan.engine.ArchiveItem

class ItemListContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<ArchiveItem>
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = contentType(items[(p1 as Number).toInt()])
}
