/*
 * Returns the content type the wrapped function assigns to the item at a given index.
 */
package com.selnovan.player.ui

private class EpisodeContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
