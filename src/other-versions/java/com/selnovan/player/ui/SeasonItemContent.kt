/*
 * Renders one season entry of a lazy list as a menu label, marked current when its number equals
 * seasonNow. Clicking it passes that season number to selectSeason together with the shared
 * seasonState.
 */
package com.selnovan.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.selnovan.engine.Season

private class SeasonItemContent(
    private val items: List<Season>,
    private val seasonNow: Int,
    private val seasonState: MutableIntState,
) : (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val season = items[index]
        MenuText(
            label = season.name,
            current = season.number == seasonNow,
            onClick = { selectSeason(seasonState, season.number) },
        )
    }
}
