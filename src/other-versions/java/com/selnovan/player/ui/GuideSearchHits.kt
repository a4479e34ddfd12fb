/*
 * Merges up to 20 channels whose lowercased name contains the query with programme hits from every
 * guide store. Each hit is mapped to the first channel listed under its "sid|tvId" key. At most
 * 200 rows are returned.
 */
package com.selnovan.player.ui

import com.selnovan.engine.GuideProgram
import com.selnovan.engine.SortedChannel
import com.selnovan.player.GuideState

internal fun searchHits(channels: List<SortedChannel>, g: GuideState.Ready, q: String, byEpg: Map<String, List<SortedChannel>>): List<Pair<SortedChannel, GuideProgram?>> {
    val out = mutableListOf<Pair<SortedChannel, GuideProgram?>>()
    // Names are lowercased but q is not, so q must arrive lowercase for this match to ignore case.
    channels.filter { it.name.lowercase().contains(q) }.take(20).forEach { out.add(Pair(it, null)) }
    val now = System.currentTimeMillis() / 1000
    for ((sid, store) in g.stores) {
        for (h in store.search(q, now - 600, 150)) {
            val tvId = h.channelId.lowercase()
            val list = byEpg["$sid|$tvId"] ?: continue
            val inList = list.firstOrNull() ?: continue
            out.add(Pair(inList, h.program))
        }
    }
    // Programme hits first, ordered by start time; channel-only rows last
    return out.sortedWith(compareBy({ it.second == null }, { it.second?.startSec ?: 0L })).take(200)
}
