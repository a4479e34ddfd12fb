/*
 * Keeps the first VodItem for each key, drops later repeats, and builds the search index from
 * them.
 */
package com.selnovan.player

import com.selnovan.engine.VodSearchIndex

internal suspend fun buildSearchIndex(all: java.util.ArrayList<com.selnovan.engine.VodItem>): com.selnovan.engine.VodSearchIndex {
    val seen = HashSet<Any>()
    val deduped = all.filterTo(ArrayList()) { seen.add(it.key) }
    return VodSearchIndex(deduped)
}
