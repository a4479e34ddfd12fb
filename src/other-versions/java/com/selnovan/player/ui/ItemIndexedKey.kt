package com.selnovan.player.ui

import unnamed.h41
import unnamed.v41

/** Maps a list index to the key computed from the index and its item. */
class ItemIndexedKey(
    val key: v41,
    val items: List<Any?>,
) : h41 {
    /**
     * The key function receives both the index and the item. An out-of-range index throws first.
     */
    fun invoke(index: Int): Any? = items[index].let { item -> key.invoke(index, item) }

    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
}
