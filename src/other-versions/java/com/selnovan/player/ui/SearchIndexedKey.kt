/*
 * Turns an index into a list key by passing both the index and the item at it.
 */
package com.selnovan.player.ui

class SearchIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any { override fun invoke(i: Int) = key(i, items[i]) }
