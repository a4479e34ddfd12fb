package com.selnovan.player.ui

import unnamed.h41

/** Maps a list index to the key of the item at that index. */
class ItemKeyLookup(
    val key: h41,
    val items: List<Any?>,
) : h41 {
    /**
     * An index outside items throws IndexOutOfBoundsException before the key function runs.
     */
    fun invoke(index: Int): Any? = items[index].let { item -> key.invoke(item) }

    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
}
