/*
 * Returns null for every search row, after reading items[index] so that an index outside the list
 * still throws.
 */
package com.selnovan.player.ui

import com.selnovan.engine.GuideProgram
import com.selnovan.engine.SortedChannel

class GuideSearchItemKey(private val items: List<Pair<SortedChannel, GuideProgram?>>) : (Int) -> Any? {
    // Search rows carry no content type
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
