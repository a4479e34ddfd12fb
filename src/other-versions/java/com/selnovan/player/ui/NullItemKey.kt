package com.selnovan.player.ui

import unnamed.h41

/** Item function that yields null for every item. */
object NullItemKey : h41 {
    /**
     * Returns null for any input, including null. The argument is never read.
     */
    override fun invoke(item: Any?): Any? = null
}
