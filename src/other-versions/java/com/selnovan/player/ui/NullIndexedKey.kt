package com.selnovan.player.ui

import unnamed.h41

/** Looks up the item at a list index and yields null. */
class NullIndexedKey(
    val items: List<Any?>,
) : h41 {
    fun invoke(index: Int): Any? {
        // The item is still read, so an out-of-range index throws instead of yielding null.
        items[index]
        return null
    }

    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
}
