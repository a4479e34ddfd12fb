/*
 * Turns a sorted catalog's channels into browse groups for one of three modes, and splits a
 * selected group into category chips. Country grouping is sorted and then optionally narrowed by
 * content language through narrowByLanguage. Favorites mode builds pinned groups from the
 * profile's favorite channels, countries and categories, matching categories by "providerId:id"
 * keys. buildChips reads the profile's favorite categories to rank chips.
 */
package com.selnovan.player.ui

import com.selnovan.engine.ContentLanguages
import com.selnovan.engine.Profile
import com.selnovan.engine.SortedCatalog
import com.selnovan.engine.getFlagEmoji
import com.selnovan.player.GroupMode
import com.selnovan.player.key
import java.text.Collator

/**
 * Orders country group titles by default-locale rules rather than by raw character codes.
 */
val countryCollator: Collator = Collator.getInstance()

fun buildGroups(visible: SortedCatalog, mode: GroupMode, profile: Profile, languages: Set<String> = emptySet()): List<Group> = when (mode) {
    // Channels without a country are grouped under "-". That group sorts after real countries and
    // gets no countryCode.
    GroupMode.COUNTRY -> visible.channels
        .groupBy { it.country?.code ?: "-" }
        .map { (key, chs) ->
            val c = chs.first().country
            // The name, tag and flag come from the first channel's country. Every channel in the
            // group shares that code.
            Group(key, c?.name ?: "No country",
                when { c == null -> null; !c.known -> "unknown code"; c.isRegion -> "region"; else -> null },
                chs, GroupKind.COUNTRY,
                starred = key in profile.favoriteCountries,
                countryCode = key.takeIf { it != "-" },
                flag = c?.getFlagEmoji())
        }
        // Starred on top, then real countries, unknown-code last
        .sortedWith(compareBy<Group> { !it.starred }
            .thenBy { it.key == "-" }
            .thenBy { it.tag == "unknown code" }
            .thenComparator { a, b -> countryCollator.compare(a.title, b.title) })
        .let { narrowByLanguage(it, languages) }
    // GENERAL sorts last and the others follow descending size, so a 40-channel type precedes a
    // 12-channel one.
    GroupMode.TYPE -> visible.channels
        .groupBy { it.type }
        .map { (t, chs) -> Group(t.name, t.label, null, chs, GroupKind.TYPE) }
        .sortedWith(compareBy<Group> { it.key == "GENERAL" }
            .thenByDescending { it.channels.size })
    GroupMode.FAVORITES -> buildList {
        // Pinned groups: favorite channels + favorite countries + favorite categories
        // 1. Favorite channels — single group, first in list
        val favRef = visible.channels.filter { key(it) in profile.favorites }
        if (favRef.isNotEmpty()) add(Group("fav", "My channels", null, favRef, GroupKind.FAV_CHANNELS))
        // 2. Favorite countries
        profile.favoriteCountries.forEach { code ->
            val group = visible.channels.filter { it.country?.code == code }
            // A favorite country with no visible channels is skipped. The title falls back to the
            // raw code.
            if (group.isNotEmpty()) add(Group("fc:$code", group.first().country?.name ?: code, "country", group, GroupKind.FAV_COUNTRY, starred = true, countryCode = code, flag = group.first().country?.getFlagEmoji()))
        }
        // 3. Favorite categories — dedupe by (name, country): merge duplicates from different providers
        val catIndex = visible.categories.associateBy { "${it.providerId}:${it.id}" }
        profile.favoriteCategories.mapNotNull { catIndex[it] }
            .groupBy { it.name to it.country?.code }
            .forEach { (nameCountry, pCats) ->
                val catKeys = pCats.map { "${it.providerId}:${it.id}" }
                val keySet = catKeys.toSet()
                // Channels with no categoryId never join a category group.
                val group = visible.channels.filter { it.categoryId != null && "${it.providerId}:${it.categoryId}" in keySet }
                if (group.isNotEmpty()) {
                    // Two providers' categories with the same name and country give one group,
                    // whose categoryKeys lists both keys.
                    add(Group("fk:${nameCountry.first}:${nameCountry.second}", nameCountry.first,
                        pCats.first().country?.name ?: "category", group,
                        GroupKind.FAV_CATEGORY,
                        starred = true, categoryKeys = catKeys))
                }
            }
    }
}

private fun narrowByLanguage(all: List<Group>, langs: Set<String>): List<Group> {
    // An empty language set means no narrowing.
    if (langs.isEmpty()) return all
    val filtered = all.filter { g ->
        if (g.starred) return@filter true
        // primary: country name
        if (ContentLanguages.matchesName(langs, g.title)) return@filter true
        // secondary: ISO code of the first channel's country, else the stored country code
        val ch = g.channels.firstOrNull()
        val c = ch?.country
        val iso2 = c?.iso2
        // When the first channel's country has an iso2, that check alone decides. countryCode is
        // consulted only otherwise.
        if (iso2 != null) return@filter ContentLanguages.matchesCountry(langs, iso2)
        ContentLanguages.matchesCode(langs, g.countryCode)
    }
    // If nothing matches, the unnarrowed list is returned, so the filter never empties the view.
    return filtered.ifEmpty { all }
}

fun buildChips(sel: Group?, profile: Profile): List<Chip> {
    // Only country, type and favorite-country groups get chips. A null selection or any other kind
    // yields none.
    if (sel == null || (sel.kind != GroupKind.COUNTRY && sel.kind != GroupKind.TYPE && sel.kind != GroupKind.FAV_COUNTRY)) return emptyList()
    // Blank category names merge into "Other". A chip with no keys ranks as non-favorite, and at
    // most 150 chips are returned.
    return sel.channels
        .groupBy { it.categoryName.ifBlank { "Other" } }
        .map { (name, chs) ->
            Chip(name, chs.size, chs.mapNotNull { ch -> ch.categoryId?.let { "${ch.providerId}:$it" } }.distinct())
        }
        // Chips whose categories are all favorites come first, then the rest,
        // each band sorted by channel count.
        .sortedWith(compareBy<Chip> { it.keys.isEmpty() || it.keys.any { k -> k !in profile.favoriteCategories } }
            .thenByDescending { it.count })
        .take(150)
}
