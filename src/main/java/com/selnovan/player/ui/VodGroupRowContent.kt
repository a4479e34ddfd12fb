/*
 * Renders one language group row, labelled with its title, its category count and the flag for its
 * key. The row is selected, and takes the selectedGroupReq focus target, when its key equals
 * groupKey. Focusing a row calls selectVodGroup, so moving through the rows switches the group,
 * and a long press builds the group menu.
 */
package com.selnovan.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.selnovan.engine.Profile
import com.selnovan.engine.VodGroup
import com.selnovan.engine.VodKind
import com.selnovan.engine.VodNames
import com.selnovan.engine.vodLangKey
import com.selnovan.player.AppController

@Composable
fun LazyItemScope.vodPickerGroupRowContent(
    items: List<VodGroup>,
    index: Int,
    groupKey: String,
    profile: Profile,
    kind: VodKind,
    selectedGroupReq: FocusRequester,
    rightOfList: FocusRequester,
    ctrl: AppController,
    menuReturn: MutableState<FocusRequester?>,
    menu: MutableState<Triple<String, String, List<Pair<String, () -> Unit>>>?>,
) {
    val row = items[index]
    // For the starred check, the key "-" is passed to vodLangKey as null before the favorite
    // lookup, so that row is checked under the null form.
    GroupRow(
        title = row.title,
        tag = "categories",
        count = row.categories.size,
        selected = row.key == groupKey,
        starred = vodLangKey(kind, row.key.takeIf { it != "-" }) in profile.vodFavLangs,
        flag = VodNames.languageFlag(row.key),
        rightTo = rightOfList,
        onFocus = remember(row, kind, ctrl) { { ctrl.selectVodGroup(kind, row.key) } },
        onLongClick = remember(kind, row, profile, ctrl) {
            GroupMenuBuilder(kind, row, selectedGroupReq, profile, menuReturn, ctrl, menu)
        },
        modifier = if (row.key == groupKey) Modifier.focusRequester(selectedGroupReq) else Modifier,
    )
}
