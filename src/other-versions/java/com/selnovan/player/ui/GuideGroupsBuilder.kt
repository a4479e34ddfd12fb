/*
 * Runs buildGuideGroups as a suspend function over the captured catalog, profile, languages and
 * ready state.
 */
package com.selnovan.player.ui

import com.selnovan.engine.Profile
import com.selnovan.engine.SortedCatalog
import com.selnovan.player.GuideState
import unnamed.q70

/** Builds the guide groups for the visible catalog. */
internal class GuideGroupsBuilder(
    val visible: SortedCatalog,
    val profile: Profile,
    val langs: Set<String>,
    val ready: GuideState.Ready,
) : suspend (q70) -> Any? {
    /**
     * The q70 argument is unused, and the result is returned untyped.
     */
    override suspend fun invoke(scope: q70): Any? =
        GuideScreenKt.buildGuideGroups(visible, profile, langs, ready)
}
