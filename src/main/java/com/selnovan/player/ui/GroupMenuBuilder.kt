/*
 * Opens the menu for a language group of one kind. It derives the group's language key, sets the
 * focus return to the selected group, and publishes a title, a summary line and favorite and block
 * actions. These actions share the same key.
 */
package com.selnovan.player.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.selnovan.engine.Profile
import com.selnovan.engine.VodGroup
import com.selnovan.engine.VodKind
import com.selnovan.engine.vodLangKey
import com.selnovan.player.AppController

internal class GroupMenuBuilder(
    private val kind: VodKind,
    private val group: VodGroup,
    private val selectedGroupReq: FocusRequester,
    private val profile: Profile,
    private val menuReturn: MutableState<FocusRequester?>,
    private val ctrl: AppController,
    private val menu: MutableState<Triple<String, String, List<Pair<String, () -> Unit>>>?>,
) : () -> Unit {
    override fun invoke() {
        // A group key of "-" reaches vodLangKey as null, and any other key is passed unchanged.
        // The resulting lk drives the favorite check and both actions.
        val lk = vodLangKey(kind, if (group.key == "-") null else group.key)
        menuReturn.value = selectedGroupReq
        val title = group.title
        // For example, a kind labelled "Movies" with 12 categories gives "Movies from here - 12
        // categories".
        val ctx = "${kind.label} from here - ${group.categories.size} categories"
        // The favorite label comes from lk in vodFavLangs of the profile captured at construction.
        val actions = listOf(
            (if (lk in profile.vodFavLangs) "Remove \"${group.title}\" from favorites"
            else "Favorite \"${group.title}\"") to ToggleFavLangAction(ctrl, lk),
            "Block \"${group.title}\"" to BlockLangAction(ctrl, group, lk),
        )
        menu.value = Triple(title, ctx, actions)
    }
}
