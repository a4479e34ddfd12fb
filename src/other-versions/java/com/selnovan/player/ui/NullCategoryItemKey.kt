/*
 * Ignores its argument and returns null for any item.
 */
package com.selnovan.player.ui

object NullCategoryItemKey : Function1<Any?, Any?> {
    override operator fun invoke(item: Any?): Any? = null
}
