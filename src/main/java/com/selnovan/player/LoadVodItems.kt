/*
 * Downloads one provider's VOD list for a kind and turns byte progress into Building states on the
 * controller.
 */
package com.selnovan.player

internal suspend fun loadVodItems(
    controller: AppController,
    provider: com.selnovan.engine.ProviderConfig,
    kind: com.selnovan.engine.VodKind,
    index: Int,
    providers: List<com.selnovan.engine.ProviderConfig>,
): List<com.selnovan.engine.VodItem> {
    val catalog = controller.app.catalog
    // Progress covers all providers: at index 1 of 4 with half the bytes, overall is (1 + 0.5) / 4
    // = 0.375, and an unknown total gives null.
    return catalog.vodIndex(provider, kind) { bytes, total ->
        val overall =
            if (total > 0) ((index + bytes.toFloat() / total) / providers.size).coerceIn(0f, 1f) else null
        controller.vodIndex[kind] = AppController.VodIndexState.Building(
            "Downloading the ${kind.label.lowercase()} list - %.0f MB".format(bytes / 1e6), overall,
        )
    }
}
