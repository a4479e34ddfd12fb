/*
 * Returns the key of the group at an index through the given key function.
 */
package com.selnovan.player.ui

import com.selnovan.engine.VodGroup

class VodGroupKeyAt(
    private val key: (VodGroup) -> Any,
    private val items: List<VodGroup>,
) : (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }
