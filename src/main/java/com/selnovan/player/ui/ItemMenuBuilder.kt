/*
 * Opens the menu for one item. It remembers the item as last opened, sets the focus return, and
 * publishes the title, a year-and-kind line and favorite and block actions built from a singular
 * kind name.
 */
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
        // lastOpened and menuReturn are both filled before menu.value is set, so they are in place
        // when the menu appears.
        lastOpened.value = item.key
        menuReturn.value = restore
        val title = item.title
        // One of the kind: "Movies" gives "Movie", and "Series" stays "Series". With year 2020 this
        // gives "2020  -  Movie"; a null year gives "Movie".
        val one = if (kind == VodKind.SERIES) kind.label else kind.label.dropLast(1)
        val ctx = listOfNotNull(item.year?.toString(), one).joinToString("  -  ")
        // The block label reuses one in lower case, for example "Block this movie". The favorite
        // label follows profile.isVodFavorite as it was when the builder was made.
        val actions = listOf(
            (if (profile.isVodFavorite(item.key)) "Remove from favorites"
            else "Add to favorites") to ToggleItemFavAction(ctrl, item),
            "Block this ${one.lowercase()}" to BlockItemAction(ctrl, item),
        )
        menu.value = Triple(title, ctx, actions)
    }
}
