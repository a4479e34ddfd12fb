/*
 * Loads the sorted catalog, either combined across the enabled providers or from one provider, and
 * returns it with a display label.
 */
package com.selnovan.player

internal suspend fun loadCatalogResult(
    controller: AppController,
    cfg: com.selnovan.engine.AppConfig,
    enabled: List<com.selnovan.engine.ProviderConfig>,
    policy: com.selnovan.engine.RefreshPolicy,
    onEvent: (com.selnovan.engine.LoadEvent) -> Unit,
): Pair<com.selnovan.engine.SortedCatalog, String> {
    return if (cfg.combineProviders) {
        controller.app.catalog.loadCombined(enabled, policy, onEvent) to "All providers"
    } else {
        // Without a configured default it uses the first enabled provider, and first() throws if
        // enabled is empty.
        val target = cfg.defaultProvider ?: enabled.first()
        controller.app.catalog.loadSorted(target, policy, onEvent) to target.name
    }
}
