/*
 * Turns a per-audiobook content-type lambda into an index-based one by looking the item up in
 * items.
 */
package com.selnovan.player.ui

import com.selnovan.engine.Audiobook

class ItemContentTypeFunction(
    private val contentType: (Audiobook) -> Any?,
    private val items: List<Audiobook>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
