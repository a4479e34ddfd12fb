package com.selnovan.engine

/**
 * A syncable key is "<providerId>:<rest>". Keys starting with "local:" pass through
 * unchanged; any other key whose provider [map] returns null for is dropped.
 */
private fun remapKey(map: (String) -> String?, key: String): String? {
    val pid = key.substringBefore(':')
    // Local keys never reach map.
    if (pid == "local") return key
    // For example, "p1:42" with p1 mapped to "p7" becomes "p7:42". A key without a colon is used
    // whole as both provider id and rest.
    return map(pid)?.let { "$it:${key.substringAfter(':')}" }
}

/**
 * Keys from two providers that map to the same local id collapse into one entry, so the result can
 * be smaller than the input.
 */
private fun remapKeys(map: (String) -> String?, keys: Set<String>): Set<String> =
    keys.mapNotNull { remapKey(map, it) }.toSet()

/**
 * Portable identifier for [p], derived from its service key rather than the
 * local provider id. A provider without a service key keeps its own id, which no other device holds.
 */
fun portableId(p: ProviderConfig): String = if (p.serviceKey.isEmpty()) p.id else "svc-${p.serviceKey}"

/**
 * Re-stamps a [Profile]'s per-provider state (progress, favorites, recents, blocks)
 * onto this device's provider ids. [map] maps a stamped provider id to the local id;
 * anything whose provider maps to null is dropped.
 */
fun Profile.remapProviders(map: (String) -> String?): Profile {
    fun remapProgress(w: WatchProgress): WatchProgress? {
        if (w.providerId.isEmpty()) return w // no provider id: kept unchanged
        val pid = map(w.providerId) ?: return null
        // The key prefix is rewritten together with providerId so both name the same local
        // provider.
        return w.copy(key = "$pid:${w.key.substringAfter(':')}", providerId = pid)
    }
    return copy(
        blocks = blocks.copy(
            blockedCategories = blocks.blockedCategories.mapNotNull { ck ->
                val pid = map(ck.providerId) ?: return@mapNotNull null
                ck.copy(providerId = pid)
            }.toSet(),
            blockedChannels = remapKeys(map, blocks.blockedChannels),
        ),
        favorites = remapKeys(map, favorites),
        favoriteCategories = remapKeys(map, favoriteCategories),
        recentChannels = recentChannels.mapNotNull { remapKey(map, it) },
        progress = progress.mapNotNull { remapProgress(it) },
        vodFavCats = remapKeys(map, vodFavCats),
        vodBlockedItems = remapKeys(map, vodBlockedItems),
        vodFavorites = vodFavorites.mapNotNull { vf ->
            val pid = map(vf.providerId) ?: return@mapNotNull null
            vf.copy(key = "$pid:${vf.key.substringAfter(':')}", providerId = pid)
        },
    )
}
