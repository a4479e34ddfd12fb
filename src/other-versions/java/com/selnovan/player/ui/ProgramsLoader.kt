package com.selnovan.player.ui

import com.selnovan.engine.GuideStore
import com.selnovan.engine.SortedChannel
import unnamed.q70

/** Loads the programs of a channel from its guide store, if there is one. */
internal class ProgramsLoader(
    val store: GuideStore?,
    val ch: SortedChannel,
    val startSec: Long,
) : suspend (q70) -> Any? {
    /**
     * Yields null when there is no store. A null epgId is still looked up, as an empty id.
     */
    override suspend fun invoke(scope: q70): Any? =
        store?.programs(ch.epgId.orEmpty(), startSec)
}
