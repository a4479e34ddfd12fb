/*
 * Acts as a callback that opens the menu for one category. It records where focus should return,
 * then publishes a title, the context "Category" and two labelled actions in the shared menu
 * state. Each action is itself a () -> Unit that the menu can run.
 */
package com.selnovan.player.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.selnovan.engine.Profile
import com.selnovan.engine.VodCategory
import com.selnovan.player.AppController

internal class CategoryMenuBuilder(
    private val chipEntry: FocusRequester,
    private val category: VodCategory,
    private val profile: Profile,
    private val menuReturn: MutableState<FocusRequester?>,
    private val ctrl: AppController,
    private val menu: MutableState<Triple<String, String, List<Pair<String, () -> Unit>>>?>,
) : () -> Unit {
    override fun invoke() {
        // This is set before menu.value, so anything that reacts to the new menu already finds
        // chipEntry here.
        menuReturn.value = chipEntry
        val title = category.name
        val ctx = "Category"
        // The favorite label depends on whether category.key is in profile.vodFavCats. That
        // profile was captured at construction, so the label shows its state, not any later
        // change.
        val actions = listOf(
            (if (category.key in profile.vodFavCats) "Remove category \"${category.name}\" from favorites"
            else "Favorite the category \"${category.name}\"") to ToggleFavCatAction(ctrl, category),
            "Block the category \"${category.name}\"" to BlockCatAction(ctrl, category),
        )
        menu.value = Triple(title, ctx, actions)
    }
}
