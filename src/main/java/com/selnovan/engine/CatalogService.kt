package com.selnovan.engine

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.text.Charsets

/**
 * The orchestrator: turns configured providers into a search-ready
 * [SortedCatalog].
 *
 * Design:
 *  - **One PoliteHttp per provider.** Every request to a provider's server
 *    shares that provider's politeness gate.
 *  - **Disk-cached.** Downloads are cached per provider with a TTL ([maxAgeMs]).
 *  - **A catalog per provider, then a merged view.** Sorting runs once per
 *    provider; [loadCombined] merges the per-provider catalogs.
 */
class CatalogService(
    private val cacheRoot: File,
    private val sorter: CatalogSorter = CatalogSorter(),
    private val httpFactory: () -> PoliteHttp = { PoliteHttp() },
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    /** TTL for cached provider downloads. Default 12h. */
    @Volatile
    var maxAgeMs: Long = 12 * 60 * 60_000L

    private val httpClients = HashMap<String, PoliteHttp>()
    private val memory = HashMap<String, SortedCatalog>()

    // This shares the instance monitor with loadSorted, vodCategories and forget. An EPG fetch
    // therefore waits while a catalog load holds the lock.
    @Synchronized
    private fun httpFor(providerId: String): PoliteHttp =
        httpClients.getOrPut(providerId) { httpFactory() }

    // A new client is built on each call, so it always sees the current maxAgeMs.
    fun xtreamClient(p: ProviderConfig) = XtreamClient(p, httpFor(p.id), cacheRoot, maxAgeMs, now = now)

    /** Sorted catalog for one provider. Memory-cached per provider. */
    @Synchronized
    fun loadSorted(
        p: ProviderConfig,
        policy: RefreshPolicy = RefreshPolicy.IF_STALE,
        onEvent: ((LoadEvent) -> Unit)? = null,
    ): SortedCatalog {
        // Only IF_STALE reuses the in-memory catalog, and it does so at any age because this cache
        // has no TTL. Any other policy reloads and re-sorts the catalog.
        if (policy == RefreshPolicy.IF_STALE) memory[p.id]?.let { return it }
        val raw =
            when (p.type) {
                ProviderType.XTREAM -> xtreamClient(p).loadLive(policy, onEvent).catalog
                ProviderType.M3U -> loadM3u(p, policy, onEvent)
            }
        val sorted = sorter.sort(raw) { done, total ->
            onEvent?.invoke(LoadEvent(LoadStage.SORTING, done.toLong(), total.toLong()))
        }
        memory[p.id] = sorted
        onEvent?.invoke(LoadEvent(LoadStage.DONE))
        return sorted
    }

    /**
     * The merged library across all enabled providers.
     * Each provider is sorted independently (cached), then merged with the
     * default provider first in priority.
     */
    fun loadCombined(
        providers: List<ProviderConfig>,
        policy: RefreshPolicy = RefreshPolicy.IF_STALE,
        onEvent: ((LoadEvent) -> Unit)? = null,
    ): SortedCatalog {
        val perProvider = providers.filter { it.enabled }.map { loadSorted(it, policy, onEvent) }
        val channels = perProvider.flatMap { it.channels }
        // sortedByDescending is stable and sorts true above false. The default provider comes
        // first, and the others keep their configured order.
        val priorities = providers.filter { it.enabled }.sortedByDescending { it.isDefault }.map { it.id }
        return SortedCatalog(
            categories = perProvider.flatMap { it.categories },
            channels = ChannelMerger.merge(channels, priorities),
        )
    }

    /** Lazy EPG for one channel. */
    fun epg(p: ProviderConfig, ch: SortedChannel, timezone: String): EpgResult {
        if (p.type != ProviderType.XTREAM) return EpgResult.Unsupported
        val epgId = ch.epgId
        // A blank epg id short-circuits without a request and is not cached.
        if (epgId.isNullOrBlank()) return EpgResult.NoData

        // Short per-channel memory cache; lifetimes are decided by epgFresh.
        val cacheKey = "${p.id}:${ch.streamId}"
        val n = now()
        // The lock covers only the lookup and the store. Two callers that miss at the same moment
        // can both fetch, and the later store wins.
        synchronized(epgCache) {
            epgCache[cacheKey]?.let { (at, r) -> if (epgFresh(at, r, n)) return r }
        }

        val fresh = fetchEpg(p, ch, timezone, n)
        synchronized(epgCache) { epgCache[cacheKey] = n to fresh }
        return fresh
    }

    // ── VOD (on demand) ────────────────────────────────────────────────────

    /** Category list for one VOD type. Memory-cached per provider+type. */
    @Synchronized
    fun vodCategories(p: ProviderConfig, kind: VodKind): List<VodCategory> {
        if (p.type != ProviderType.XTREAM) return emptyList()
        val key = "${p.id}:${kind.tag}"
        // An empty list is cached too. Only forget clears this entry.
        vodCategoryMemory[key]?.let { return it }
        val cats = xtreamClient(p).vodCategories(kind)
        vodCategoryMemory[key] = cats
        return cats
    }

    /** Movies in a category, or series in a category. */
    fun vodItems(p: ProviderConfig, kind: VodKind, categoryId: String): List<VodItem> {
        if (p.type != ProviderType.XTREAM) return emptyList()
        return xtreamClient(p).vodItems(kind, categoryId)
    }

    /**
     * The whole catalog of one VOD type in one request.
     *
     * [onProgress] reports download progress (bytes read, total).
     */
    fun vodIndex(
        p: ProviderConfig,
        kind: VodKind,
        onProgress: ((read: Long, total: Long) -> Unit)? = null,
    ): List<VodItem> {
        if (p.type != ProviderType.XTREAM) return emptyList()
        return xtreamClient(p).vodIndex(kind, onProgress = onProgress)
    }

    /** Full movie info for the detail screen. */
    fun movieDetails(p: ProviderConfig, streamId: String): MovieDetails =
        xtreamClient(p).movieDetails(streamId)

    /** A show's seasons and episodes for the detail screen. */
    fun seriesDetails(p: ProviderConfig, seriesId: String, title: String): SeriesDetails =
        xtreamClient(p).seriesDetails(seriesId, title)

    /**
     * Delete cache artifacts that do not belong to the current providers: the
     * directories of providers that are no longer configured (`svc-*`
     * directories are kept) and legacy Xtream cache files inside each Xtream
     * provider's directory. Returns bytes freed.
     */
    fun pruneLegacy(providers: List<ProviderConfig>): Long {
        var freed = 0L
        val validIds = providers.map { it.id }.toSet()
        // Orphan directories: any provider dir no longer configured, except svc-*.
        cacheRoot.listFiles()
            ?.filter { it.isDirectory && !it.name.startsWith("svc-") && it.name !in validIds }
            ?.forEach { dir -> freed += dir.walkBottomUp().filter { it.isFile }.sumOf { it.length() }; dir.deleteRecursively() }
        // Legacy Xtream files inside each Xtream provider's directory.
        providers.filter { it.type == ProviderType.XTREAM }.forEach { p ->
            val pdir = File(cacheRoot, p.id)
            listOf("live_categories.json", "live_streams.json", "movie_categories.json", "series_categories.json")
                .forEach { name ->
                    File(pdir, name).let { f ->
                        if (f.exists()) { freed += f.length(); f.delete() }
                    }
                }
            File(pdir, "vod").let { vod ->
                if (vod.isDirectory) {
                    freed += vod.walkBottomUp().filter { it.isFile }.sumOf { it.length() }
                    vod.deleteRecursively()
                }
            }
        }
        return freed
    }

    /** Forget cached state for a provider (e.g. after it is deleted). */
    fun forget(providerId: String) {
        synchronized(this) {
            // Matching on the trailing colon keeps provider "a" from clearing entries of provider
            // "ab".
            vodCategoryMemory.keys.removeAll { it.startsWith("$providerId:") }
        }
        synchronized(this) { memory.remove(providerId) }
    }

    private val vodCategoryMemory = HashMap<String, List<VodCategory>>()

    // ── internals ──────────────────────────────────────────────────────────

    /** Per-channel EPG memory cache: cachedAt → result. */
    private val epgCache = HashMap<String, Pair<Long, EpgResult>>()

    // Found stays fresh for 10 minutes, and only until the current programme's endSec, which is in
    // seconds (hence nowMs / 1000). NoData lasts 30 minutes and Failed lasts 1 minute. Unsupported
    // and Disabled never expire.
    private fun epgFresh(cachedAt: Long, r: EpgResult, nowMs: Long): Boolean =
        when (r) {
            is EpgResult.Found ->
                nowMs - cachedAt < 10 * 60_000L &&
                    (r.data.now == null || (nowMs / 1000) < r.data.now.endSec)
            EpgResult.NoData -> nowMs - cachedAt < 30 * 60_000L
            is EpgResult.Failed -> nowMs - cachedAt < 60_000L
            EpgResult.Unsupported, EpgResult.Disabled -> true
        }

    private fun fetchEpg(p: ProviderConfig, ch: SortedChannel, timezone: String, nowMs: Long): EpgResult {
        val dest = File(File(cacheRoot, p.id), "epg_${ch.streamId}.json")
        try {
            // A 404 only means "no guide", so it does not cool the provider down.
            httpFor(p.id).download(xtreamClient(p).epgUrl(ch.streamId), dest, cooldownOn404 = false)
            // An unknown or malformed zone id falls back to UTC instead of failing the whole
            // guide.
            val tz = runCatching { ZoneId.of(timezone) }.getOrDefault(ZoneOffset.UTC)
            return FileInputStream(dest).use { EpgParser.parse(it, nowMs / 1000, tz) }
                ?.let { EpgResult.Found(it) } ?: EpgResult.NoData
        } catch (e: ProviderRejectedException) {
            // A 404 means "no guide for this channel".
            return if (e.httpCode == 404) {
                // A 404 becomes NoData, so it is retried after 30 minutes rather than after 1
                // minute.
                EpgResult.NoData
            } else {
                EpgResult.Failed("The provider refused the guide request (${e.httpCode}).")
            }
        } catch (e: ProviderCoolingDownException) {
            // Politeness gate is backing off this provider.
            return EpgResult.Failed("Waiting before asking the provider again.")
        } catch (e: IOException) {
            return EpgResult.Failed("Could not load the guide.")
        } finally {
            // The downloaded guide is always deleted, so only epgCache keeps a result between
            // calls.
            dest.delete()
        }
    }

    private fun loadM3u(
        p: ProviderConfig,
        policy: RefreshPolicy,
        onEvent: ((LoadEvent) -> Unit)? = null,
    ): RawCatalog {
        val file = File(File(cacheRoot, p.id), "playlist.m3u")
        // A missing file gives an age of now minus 0, which always counts as stale. FORCE
        // re-downloads only once the file is at least 10 minutes old. For example, a 4-minute-old
        // playlist under FORCE is reused.
        val age = now() - if (file.exists()) file.lastModified() else 0L
        val stale =
            !file.exists() ||
                (policy == RefreshPolicy.FORCE && age >= 10 * 60_000L) ||
                age >= maxAgeMs
        if (stale) {
            onEvent?.invoke(LoadEvent(LoadStage.DOWNLOADING_CHANNELS))
            // Download failures are not caught here. They propagate out of loadSorted, and the
            // memory cache is left untouched.
            httpFor(p.id).download(p.m3uUrl, file) { read, total ->
                onEvent?.invoke(LoadEvent(LoadStage.DOWNLOADING_CHANNELS, read, total))
            }
            onEvent?.invoke(LoadEvent(LoadStage.READING))
        }
        return InputStreamReader(FileInputStream(file), Charsets.UTF_8).use { reader ->
            M3uParser.parse(p.id, reader)
        }
    }
}
