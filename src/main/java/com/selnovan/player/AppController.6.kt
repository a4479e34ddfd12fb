package com.selnovan.player

import com.selnovan.engine.AccountInfo
import com.selnovan.engine.EpgResult
import com.selnovan.engine.LoadEvent
import com.selnovan.engine.LoadStage
import com.selnovan.engine.ProviderConfig
import com.selnovan.engine.RefreshPolicy
import com.selnovan.engine.SortedChannel
import com.selnovan.engine.VodKind
import com.selnovan.engine.rules
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppController(
    val app: SelnovanApp,
    private val scope: CoroutineScope,
) {
    private var pendingSync = false
    private val accounts = HashMap<String, AccountInfo>()

    /**
     * Categories of the same provider that share the channel's category name and country,
     * as (providerId, categoryId) pairs. Falls back to the channel's own category.
     */
    fun siblingCategories(ch: SortedChannel): List<Pair<String, String>> {
        // A channel without a category has no siblings at all, not even its own.
        val categoryId = ch.categoryId ?: return emptyList()
        val categories = (catalogState as? CatalogState.Ready)?.catalog?.categories
            ?: return listOf(ch.providerId to categoryId)
        val own = categories.firstOrNull { it.providerId == ch.providerId && it.id == categoryId }
            ?: return listOf(ch.providerId to categoryId)
        val siblings = categories
            .filter { it.providerId == own.providerId && it.name == own.name && it.country?.code == own.country?.code }
            .map { it.providerId to it.id }
        return siblings.ifEmpty { listOf(ch.providerId to categoryId) }
    }

    fun setPreviewSound(on: Boolean) {
        commit(config.copy(previewSound = on))
    }

    /** Counts the channels the active profile may see that also pass [test]. */
    fun visibleCount(test: (SortedChannel) -> Boolean): Int {
        val catalog = (catalogState as? CatalogState.Ready)?.catalog ?: return 0
        // Without an active profile nothing is visible, so the count is 0.
        val blockRules = profile?.let { rules(it) } ?: return 0
        return catalog.channels.count { blockRules.allows(it) && test(it) }
    }

    fun toggleFavorite(ch: SortedChannel) {
        val profile = profile ?: return
        // Favorites are keyed "providerId:streamId", so equal stream ids from different providers
        // stay separate.
        val key = "${ch.providerId}:${ch.streamId}"
        val favorites = if (key in profile.favorites) profile.favorites - key else profile.favorites + key
        commit(config.withProfile(profile.copy(favorites = favorites)))
        // The message reads the updated set, so it matches the new state.
        toast(if (key in favorites) "Added to favorites: ${ch.name}" else "Removed from favorites: ${ch.name}")
    }

    private fun loadAccountLimits(providers: List<ProviderConfig>) {
        scope.launch(Dispatchers.IO) {
            // Providers with known limits are skipped. A failed or empty query stores nothing, so
            // it runs again on the next load.
            providers.forEach { provider ->
                if (accounts[provider.id]?.maxConnections != null) return@forEach
                val account = runCatching {
                    app.catalog.accountInfo(provider)
                }.getOrNull()
                if (account != null && account.maxConnections != null) {
                    accounts[provider.id] = account
                    val line = "Account checked - ${account.maxConnections} connection${if (account.maxConnections == 1) "" else "s"} allowed"
                    sync = sync?.copy(accountInfo = line)
                }
            }
        }
    }

    fun account(providerId: String): AccountInfo? = accounts[providerId]

    fun ensureCatalog(force: Boolean = false) {
        // A second call while a load is running is ignored, forced or not.
        if (catalogState is CatalogState.Loading) return
        val cfg = config
        val providers = cfg.providers.filter { it.enabled }
        if (providers.isEmpty()) {
            catalogState = CatalogState.Error("No provider is enabled. Add or enable one in Settings.")
            return
        }
        catalogState = CatalogState.Loading(
            if (force) "Refreshing the channel list..." else "Loading the channel list...",
        )
        val policy = if (force) RefreshPolicy.FORCE else RefreshPolicy.IF_STALE
        // Label of the sync overlay: all providers, or the one being loaded.
        val source = if (cfg.combineProviders) {
            "All providers"
        } else {
            (cfg.defaultProvider ?: providers.first()).name
        }
        // This takes the first provider with cached limits, so it is empty until loadAccountLimits
        // has finished on an earlier load.
        val accountLine = providers.firstNotNullOfOrNull { accounts[it.id] }?.let {
            "Account checked - ${it.maxConnections} connection${if (it.maxConnections == 1) "" else "s"} allowed"
        }
        // The flag is set only by retrySync and is one-shot, so a retry opens the overlay at once.
        if (pendingSync) {
            pendingSync = false
            sync = SyncUi(source, accountInfo = accountLine)
        }
        // Progress events move the sync overlay; a download stage opens it when none is shown.
        val onEvent: (LoadEvent) -> Unit = { event ->
            val current = sync ?: if (
                event.stage == LoadStage.DOWNLOADING_CATEGORIES ||
                event.stage == LoadStage.DOWNLOADING_CHANNELS
            ) {
                SyncUi(source, accountInfo = accountLine)
            } else null
            if (current != null) {
                sync = current.copy(stage = event.stage, current = event.done, total = event.total)
            }
        }
        scope.launch {
            try {
                val (catalog, status) = withContext(Dispatchers.IO) {
                    app.catalog.ensureCatalog(cfg, providers, policy, onEvent)
                }
                catalogState = CatalogState.Ready(catalog, status, System.currentTimeMillis())
                loadAccountLimits(providers)
                ensureVodIndex(VodKind.MOVIE)
                ensureVodIndex(VodKind.SERIES)
                // Show the summary, wait for the VOD indexes (at most 480 polls of 500 ms),
                // then close the overlay.
                val active = sync ?: return@launch
                sync = active.copy(
                    stage = LoadStage.DONE,
                    active = true,
                    summary = "%,d channels in %,d categories are ready"
                        .format(catalog.channels.size, catalog.categories.size),
                )
                var waited = 0
                // The wait is capped at 480 × 500 ms = 240 s, so a stuck VOD index cannot keep the
                // overlay open.
                while (vodIndexBusy && waited < 480) {
                    delay(500); waited++
                }
                // Keeps the summary visible for 1.2 s before the overlay closes.
                delay(1200)
                sync = null
            } catch (e: Exception) {
                catalogState = CatalogState.Error(friendly(e))
                // The overlay, if shown, stays open with the error instead of closing.
                sync?.let { sync = it.copy(error = friendly(e)) }
            }
        }
    }

    /** Closes the sync overlay. */
    fun dismissSync() {
        sync = null
    }

    /** Clears the overlay and the catalog state, then loads again with the overlay shown. */
    fun retrySync() {
        sync = null
        // Resetting to Idle means a state still marked Loading no longer blocks the new load.
        catalogState = CatalogState.Idle
        pendingSync = true
        ensureCatalog(force = false)
    }

    suspend fun loadEpg(ch: SortedChannel): EpgResult = withContext(Dispatchers.IO) {
        if (!config.guideEnabled) return@withContext EpgResult.Disabled
        // The lookup covers all providers, including disabled ones.
        val provider = config.providers.firstOrNull { it.id == ch.providerId }
            ?: return@withContext EpgResult.NoData
        // Passes the provider account's timezone when it is known.
        app.catalog.epg(provider, ch, accounts[provider.id]?.timezone)
    }

    suspend fun testLogin(p: ProviderConfig): Result<AccountInfo> = withContext(Dispatchers.IO) {
        // A null answer becomes a failure carrying the message. The toast appears only on success.
        runCatching {
            val info = app.catalog.accountInfo(p)
                ?: error("The panel did not answer an account query - check the address and credentials.")
            val online = info.activeConnections?.let { " - $it online now" }.orEmpty()
            toast("Account is active - ${info.maxConnections} connection${if (info.maxConnections == 1) "" else "s"} allowed$online")
            info
        }
    }
}
