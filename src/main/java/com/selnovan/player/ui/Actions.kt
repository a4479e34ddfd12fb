/*
 * Builds context-menu entries as label and action pairs for a channel, for its category group and
 * for its country. Each builder reads the loaded profile once, so labels show the favorite state
 * at build time, while the actions run later through the controller. Block actions count the
 * matching visible items only when they are tapped and pass that count along.
 */
package com.selnovan.player.ui

import com.selnovan.engine.Country
import com.selnovan.engine.Profile
import com.selnovan.engine.SortedChannel
import com.selnovan.player.AppController
import com.selnovan.player.key

/** Per-target context menu entries. */
fun channelActions(ctrl: AppController, ch: SortedChannel): List<Pair<String, () -> Unit>> {
    // Without a loaded profile there is no favorite state to read, so no entries are offered.
    val p = ctrl.profile ?: return emptyList()
    val out = mutableListOf<Pair<String, () -> Unit>>()
    val isFav = p.favorites.contains(key(ch))
    out += Pair(if (isFav) "Remove channel from favorites" else "Add channel to favorites") {
        ctrl.toggleFavorite(ch)
    }
    out += Pair("Block this channel") { ctrl.blockChannel(ch) }
    val siblingKeys = ctrl.siblingCategories(ch)
    // Category entries need sibling keys and a non-blank name, because the name appears in every
    // label.
    if (siblingKeys.isNotEmpty() && ch.categoryName.isNotBlank()) {
        out += categoryActions(ctrl, siblingKeys, ch.categoryName)
    }
    ch.country?.let { out += countryActions(ctrl, it.code, it.name) }
    return out
}

fun categoryActions(
    ctrl: AppController, keys: List<Pair<String, String>>, name: String,
): List<Pair<String, () -> Unit>> {
    val p = ctrl.profile ?: return emptyList()
    // Favorite keys join provider and category ids, e.g. ("p1", "42") becomes "p1:42".
    val favKeys = keys.map { "${it.first}:${it.second}" }
    // The group counts as a favorite only if every joined key is in favoriteCategories. If one key
    // is missing, the entry offers to favorite the whole group.
    val isFav = favKeys.all { it in p.favoriteCategories }
    val keySet = keys.toSet()
    return listOf(
        Pair(if (isFav) "Remove category \"$name\" from favorites" else "Favorite the category \"$name\"") {
            ctrl.toggleFavoriteCategory(favKeys, name)
        },
        Pair("Block the category \"$name\"") {
            // Counts visible items whose (providerId, categoryId) pair is in the key set. Items
            // with no categoryId never match.
            val n = ctrl.visibleCount {
                it.categoryId != null && Pair(it.providerId, it.categoryId!!) in keySet
            }
            ctrl.blockCategories(keys, name, n)
        },
    )
}

fun countryActions(
    ctrl: AppController, code: String, name: String,
): List<Pair<String, () -> Unit>> {
    val p = ctrl.profile ?: return emptyList()
    val isFav = code in p.favoriteCountries
    return listOf(
        Pair(if (isFav) "Remove country \"$name\" from favorites" else "Favorite the country \"$name\"") {
            ctrl.toggleFavoriteCountry(code, name)
        },
        Pair("Block the country \"$name\"") {
            // The count is taken when the action runs, not when the menu is built.
            val n = ctrl.visibleCount { it.country?.code == code }
            ctrl.blockCountry(code, name, n)
        },
    )
}
