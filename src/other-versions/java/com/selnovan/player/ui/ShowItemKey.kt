/*
 * Resolves an index to the key that key computes for the podcast stored at that position in items.
 */
package com.selnovan.player.ui

import com.selnovan.engine.Podcast

class ShowItemKey(private val key: (Podcast) -> Any, private val items: List<Podcast>) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        val podcast = this.items[index]
        return this.key.invoke(podcast)
    }
}
