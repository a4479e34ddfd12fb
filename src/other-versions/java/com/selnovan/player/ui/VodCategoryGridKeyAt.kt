/*
 * Returns the key of the grid category at an index through the given key function.
 */
package com.selnovan.player.ui

import com.selnovan.engine.VodCategory

class VodCategoryGridKeyAt(
    private val key: (VodCategory) -> Any,
    private val items: List<VodCategory>,
) : (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }
