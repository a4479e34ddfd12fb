/*
 * Renders one category chip. The chip is selected when its key matches the selected category, and
 * starred when its key is among the profile's favorite categories. Long press and click handlers
 * come from CategoryMenuBuilder and RememberCategoryKey, remembered so they are rebuilt only when
 * their inputs change.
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
import com.selnovan.engine.VodCategory
import com.selnovan.engine.VodKind
import com.selnovan.player.AppController

@Composable
fun LazyItemScope.vodPickerCategoryChipContent(
    items: List<VodCategory>,
    index: Int,
    selectedCategory: VodCategory?,
    hasAll: Boolean,
    categories: List<VodCategory>,
    chipEntry: FocusRequester,
    profile: Profile,
    ctrl: AppController,
    kind: VodKind,
    menuReturn: MutableState<FocusRequester?>,
    menu: MutableState<Triple<String, String, List<Pair<String, () -> Unit>>>?>,
) {
    val category = items[index]
    // Only when there is no All chip does the first category take the chipEntry focus target, so
    // focus enters at the first real chip.
    MenuText(
        category.name,
        selected = category.key == selectedCategory?.key,
        modifier = if (!hasAll && category == categories.first()) Modifier.focusRequester(chipEntry) else Modifier,
        starred = category.key in profile.vodFavCats,
        onLongClick = remember(category, profile, ctrl) { CategoryMenuBuilder(chipEntry, category, profile, menuReturn, ctrl, menu) },
        onClick = remember(category, ctrl, kind) { RememberCategoryKey(ctrl, kind, category) },
    )
}
