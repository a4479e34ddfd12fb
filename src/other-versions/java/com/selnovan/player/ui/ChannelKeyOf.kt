/*
 * Gives a lazy list the key of each row: it looks up the channel at the index and passes both the
 * index and the channel to the supplied key function.
 */
package com.selnovan.player.ui

import com.selnovan.engine.SortedChannel

internal class ChannelKeyOf(
    private val key: Function2<Int, SortedChannel, Any>,
    private val items: List<SortedChannel>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int,): Any = key(p1, items[p1])
}
