/*
 * Maps a list index to the content type of the item at that index.
 */
package com.selnovan.player.ui

class PodcastTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int) = contentType(items[p1])
}
