/*
 * Maps a list index to the key that the key function gives for the item at that index.
 */
package com.selnovan.player.ui

class FeedEpisodeKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(p1: Int) = key(items[p1])
}
