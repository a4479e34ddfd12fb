package com.selnovan.player.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.selnovan.engine.Profile
import com.selnovan.engine.VodItem
import com.selnovan.engine.VodKind
import com.selnovan.player.AppController

internal class ItemMenuBuilder(
    private val item: VodItem,
    private val restore: FocusRequester,
    private val kind: VodKind,
    private val profile: Profile,
    private val lastOpened: MutableState<String?>,
    private val menuReturn: MutableState<FocusRequester?>,
    private val ctrl: AppController,
    private val menu: MutableState<Triple<String, String, List<Pair<String, () -> Unit>>>?>,
) : () -> Unit {
    override fun invoke() {
        // Recorded as soon as the menu is built, even if no action is then chosen.
        lastOpened.value = item.key
        menuReturn.value = restore
        val title = item.title
        // dropLast(1) trims the label's last character. With label "Movies", year 2020 gives "2020
        // -  Movie"; a null year gives "Movie".
        val ctx = listOfNotNull(item.year?.toString(), kind.label.dropLast(1)).joinToString("  -  ")
        val actions = listOf(
            (if (profile.isVodFavorite(item.key)) "Remove from favorites"
            else "Add to favorites") to ToggleItemFavAction(ctrl, item),
            "Block this ${kind.label.dropLast(1).lowercase()}" to BlockItemAction(ctrl, item),
        )
        menu.value = Triple(title, ctx, actions)
    }
}
