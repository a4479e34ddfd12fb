/*
 * A click action holding one category pair; when run, it passes that pair and the shared state to
 * setPodcastCategory.
 */
package com.selnovan.player.ui

import androidx.compose.runtime.MutableState

import kotlin.Pair

internal class SetCategoryAction(
    private val c: Pair<String, Int>,
    private val categoryState: MutableState<Pair<String, Int>?>,
) : () -> Unit {
    override fun invoke() {
        setPodcastCategory(categoryState, c)
    }
}
