package com.selnovan.player.ui

import unnamed.h41

/** Maps a list index to the content type of the item at that index. */
class ContentTypeLookup(
    val contentType: h41,
    val items: List<Any?>,
) : h41 {
    /**
     * An index outside items throws IndexOutOfBoundsException before contentType runs.
     */
    fun invoke(index: Int): Any? = items[index].let { item -> contentType.invoke(item) }

    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
}
