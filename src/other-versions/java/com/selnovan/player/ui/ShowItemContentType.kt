/*
 * Maps a list index to a content type by fetching the podcast at that position in items and
 * applying contentType to it.
 */
package com.selnovan.player.ui

import com.selnovan.engine.Podcast

class ShowItemContentType(
    private val contentType: (Podcast) -> Any?,
    private val items: List<Podcast>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        val podcast = this.items[index]
        return this.contentType.invoke(podcast)
    }
}
