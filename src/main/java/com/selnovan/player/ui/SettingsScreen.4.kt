package com.selnovan.player.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import com.selnovan.engine.AppConfig
import com.selnovan.engine.VodNames
import com.selnovan.player.AppController
import com.selnovan.player.CatalogState

private fun liveSectionRefreshAction(
    pickerAction: Picker,
    config: AppConfig,
    controller: AppController,
) {
    // Each choice's value is the hour count as a string, parsed back with toInt.
    pickerAction(
        "refresh", "Refresh the channel list",
        listOf(6, 12, 24, 72, 0).map { Choice(it.toString(), refreshLabel(it)) }, config.refreshHours.toString(),
        "The list is saved on this device between refreshes",
    ) { v -> controller.updateConfig { it.copy(refreshHours = v.toInt()) } }
}

// ---------------- Blocked list (unblock) ----------------

@Composable
private fun BlockedList(controller: AppController, focusRequester: FocusReq, openHub: () -> Unit) {
    val profile = controller.profile
    val blocks = profile?.blocks
    val ready = controller.catalogState as? CatalogState.Ready
    val catalog = ready?.catalog

    // Resolve readable names from the loaded catalog
    val categoryNames = catalog?.categories?.associate { (it.providerId to it.id) to it.name } ?: emptyMap()
    // If several channels share a country code, toMap keeps the last name seen.
    val countryNames = catalog?.channels?.mapNotNull { c -> c.country?.let { it.code to it.name } }?.toMap() ?: emptyMap()

    val blockedChannelIds = blocks?.blockedChannels ?: emptySet()
    val channelNames = if (catalog == null || blockedChannelIds.isEmpty()) emptyMap() else {
        // Keys are built as "providerId:streamId" to match the stored blocked entries. Channels
        // missing from the loaded catalog keep their raw id as the label.
        catalog.channels.filter { "${it.providerId}:${it.streamId}" in blockedChannelIds }
            .associate { "${it.providerId}:${it.streamId}" to it.name }
    }

    // Rows appear in this order: countries, categories, channels, VOD countries, then VOD titles.
    val items = mutableListOf<Triple<String, String, () -> Unit>>() // (kind, label, unblock)

    blocks?.blockedCountries?.sorted()?.forEach { code ->
        items.add(Triple("Country", countryNames[code] ?: code) { blockedListCountryAction(controller, code) })
    }
    blocks?.blockedCategories?.forEach { key ->
        val name = when {
            key.categoryId.startsWith("movie:") -> "A movie category you hid"
            key.categoryId.startsWith("series:") -> "A series category you hid"
            else -> categoryNames[key.providerId to key.categoryId] ?: "Category ${key.categoryId}"
        }
        val where = controller.providerName(key.providerId)
        items.add(Triple("Category", "$name ($where)") { blockedListCategoryAction(controller, key) })
    }
    blockedChannelIds.forEach { id ->
        items.add(Triple("Channel", channelNames[id] ?: id) { blockedListChannelAction(controller, id) })
    }
    profile?.vodBlockedLangs?.sorted()?.forEach { code ->
        val kind = if (code.startsWith("series:")) "Series country" else "Movie country"
        // "-" after the prefix means no country, so languageTitle gets null; "series:fr" gives
        // "fr", "series:-" gives null.
        val cc = code.substringAfter(":").takeIf { it != "-" }
        items.add(Triple(kind, VodNames.languageTitle(cc)) { blockedListLanguageAction(controller, code) })
    }
    profile?.vodBlockedItems?.sorted()?.forEach { id ->
        val kind = if (id.contains(":series:")) "Series" else "Movie"
        // The provider is the text before the first colon, so "p1:series:42" gives "p1".
        val where = controller.providerName(id.substringBefore(":"))
        items.add(Triple(kind, "A title you blocked ($where)") { blockedListTitleAction(controller, id) })
    }

    val backFocus = focusRequester("blocked-back")
    // requestFocus can throw if the requester is not yet attached, so a failure just leaves focus
    // where it is.
    LaunchedEffect(Unit) { runCatching { backFocus.requestFocus() } }
    SettingRow("Back to Live TV settings", onClick = openHub, modifier = Modifier.focusRequester(backFocus))
    GroupLabel("Blocked (${items.size})")
    if (items.isEmpty()) NoteText("Nothing is blocked.")
    for ((kind, label, unblock) in items) {
        SettingRow(label, onClick = unblock, value = kind, trailing = { Text("Unblock") })
    }
}
