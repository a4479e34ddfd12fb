/*
 * Gives a lazy list the content type of a channel row: it reads the channel at the index and
 * always returns null, so every row shares one type.
 */
package com.selnovan.player.ui

import com.selnovan.engine.SortedChannel

internal class ChannelContentType(
    private val items: List<SortedChannel>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int,): Any? {
        // The read fails for an index outside items, even though the value is not used.
        items[p1]
        return null
    }
}
