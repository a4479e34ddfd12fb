package com.selnovan.player

/**
 * Loads account info for each Xtream provider not yet known and registers
 * its connection limit with the guard.
 */
internal suspend fun loadAccountLimits(
    providers: List<com.selnovan.engine.ProviderConfig>,
    controller: AppController,
) {
    // Only Xtream providers without cached account info are queried; a failed one stays absent and
    // is retried next call.
    providers.forEach { provider ->
        if (provider.type != com.selnovan.engine.ProviderType.XTREAM) return@forEach
        if (controller.accounts.containsKey(provider.id)) return@forEach
        try {
            val info = controller.app.catalog.xtreamClient(provider).accountInfo()
            controller.accounts[provider.id] = info
            controller.app.guard.setLimit(provider.id, info.maxConnections)
        } catch (_: Exception) {
            // Failures are ignored.
        }
    }
}
