/*
 * Returns the key the wrapped function derives from the item at an index.
 */
package com.selnovan.player.ui

private class EpisodeKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
