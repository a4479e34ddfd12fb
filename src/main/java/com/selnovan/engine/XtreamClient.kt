package com.selnovan.engine

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLEncoder

/**
 * Builds the API URLs from a [ProviderConfig] and caches the responses on disk
 * (stale-while-revalidate below).
 */
class XtreamClient(
    private val config: ProviderConfig,
    private val http: PoliteHttp,
    cacheRoot: File,
    private val maxAgeMs: Long = 12 * 60 * 60 * 1000L,
    // Floor between FORCED reloads: a forced reload within this interval of the
    // last download reuses the cache instead of downloading again.
    private val minForceIntervalMs: Long = 10 * 60 * 1000L,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val base = normalizeHost(config.host)
    /**
     * This folder is per account, while the shared folder below serves every account with the same
     * service key.
     */
    private val cacheDir = File(cacheRoot, config.id)
    // Provider-wide downloads are shared by every account with the same service
    // key, so they live in a provider-scoped folder.
    private val sharedDir = File(cacheRoot, sharedFolder(config))

    private fun apiUrl(action: String?): String {
        val user = URLEncoder.encode(config.username, "UTF-8")
        val pass = URLEncoder.encode(config.password, "UTF-8")
        // The action is appended without encoding. A null action gives the account block.
        val act = if (action == null) "" else "&action=$action"
        return "$base/player_api.php?username=$user&password=$pass$act"
    }

    /** URL for a short-EPG request (not cached). `limit` caps how many
     *  upcoming programmes the server returns. */
    fun epgUrl(streamId: String, limit: Int = 4): String =
        "${apiUrl("get_short_epg")}&stream_id=${URLEncoder.encode(streamId, "UTF-8")}&limit=$limit"

    /** URL a player streams from; .m3u8 (HLS) is the default extension.
     *  Credentials are put into the path without URL-encoding. */
    fun liveStreamUrl(streamId: String, extension: String = "m3u8"): String =
        "$base/live/${config.username}/${config.password}/$streamId.$extension"

    /** Fetch account info now. player_api.php with no action returns the
     *  account block. */
    fun accountInfo(): AccountInfo {
        val cache = File(cacheDir, "account.json")
        // Account info always downloads. It lives in the per-account folder because it belongs to
        // one set of credentials.
        http.download(apiUrl(null), cache)
        return FileInputStream(cache).use { XtreamParsers.parseAccount(it) }
    }

    /**
     * Load the live catalog.
     *  - [RefreshPolicy.IF_STALE]: use the cache if fresh, else download.
     *  - [RefreshPolicy.FORCE]: re-download, unless these caches were written
     *    within the last [minForceIntervalMs] — the existing cache is returned instead.
     */
    fun loadLive(
        policy: RefreshPolicy = RefreshPolicy.IF_STALE,
        onEvent: ((LoadEvent) -> Unit)? = null,
    ): LoadResult {
        // Shared cache: every account with the same service key reads these files.
        val catsFile = File(sharedDir, "live_categories.json")
        val streamsFile = File(sharedDir, "live_streams.json")
        val cached = catsFile.exists() && streamsFile.exists()
        // Age is taken from the older of the two files, so if the streams download throws after
        // the categories were rewritten, the pair still counts as old on the next call.
        val ts = if (cached) minOf(catsFile.lastModified(), streamsFile.lastModified()) else 0L
        val age = now() - ts
        // When either file is missing, the policy is ignored and both are downloaded.
        val needDownload = !cached || (when (policy) {
            // Example: a cache written 4 minutes ago has age 240,000 ms, below the 600,000 ms
            // floor, so a forced reload returns the cache.
            RefreshPolicy.FORCE -> age >= minForceIntervalMs   // re-download unless this server's cache was just written
            else -> age >= maxAgeMs                            // stale cache re-downloads
        })
        if (needDownload) {
            onEvent?.invoke(LoadEvent(LoadStage.DOWNLOADING_CATEGORIES))
            http.download(apiUrl("get_live_categories"), catsFile) { r, t ->
                onEvent?.invoke(LoadEvent(LoadStage.DOWNLOADING_CATEGORIES, r, t))
            }
            onEvent?.invoke(LoadEvent(LoadStage.DOWNLOADING_CHANNELS))
            http.download(apiUrl("get_live_streams"), streamsFile) { r, t ->
                onEvent?.invoke(LoadEvent(LoadStage.DOWNLOADING_CHANNELS, r, t))
            }
            onEvent?.invoke(LoadEvent(LoadStage.READING))
        }
        // Parse straight from the cache files.
        val cats = catsFile.inputStream().use { XtreamParsers.parseCategories(config.id, it) }
        val streams = streamsFile.inputStream().use { XtreamParsers.parseLiveStreams(config.id, it) }
        // The second value is true only when nothing was downloaded. The time is the download time
        // after a refresh, otherwise the older file's timestamp.
        return LoadResult(RawCatalog(cats, streams), !needDownload, if (needDownload) now() else ts)
    }

    fun movieUrl(streamId: String, ext: String): String =
        "$base/movie/${config.username}/${config.password}/$streamId.$ext"

    fun episodeUrl(episodeId: String, ext: String): String =
        "$base/series/${config.username}/${config.password}/$episodeId.$ext"

    private fun fresh(f: File) = f.exists() && now() - f.lastModified() < maxAgeMs

    /** One VOD list (categories, or one category's items), served from cache
     *  while fresh. If the download fails but a previous copy exists, that copy
     *  is reused; the error surfaces only when there is nothing on disk. */
    private fun cachedDownload(
        url: String, file: File, onProgress: ((Long, Long) -> Unit)? = null,
    ): File {
        if (fresh(file)) return file
        return try {
            http.download(url, file, onProgress = onProgress)
            file
        } catch (e: IOException) {
            // Only IOException falls back to the old copy. Any other failure propagates.
            if (file.exists()) file else throw e
        }
    }

    /** Parse a cached list straight from the file. An unparsable file is
     *  deleted before the error surfaces, so one bad download is not reused
     *  from cache. */
    private fun <T> readList(file: File, what: String, read: (InputStream) -> T): T {
        return try {
            file.inputStream().use(read)
        } catch (e: Exception) {
            // Deleting the file makes the next call download again instead of treating the broken
            // copy as fresh.
            file.delete()
            throw IOException("The provider did not send a valid $what list.")
        }
    }

    /** The provider's VOD / series category list (cached), parsed straight
     *  from the file. */
    fun vodCategories(kind: VodKind): List<VodCategory> {
        val file = cachedDownload(
            apiUrl(if (kind == VodKind.MOVIE) "get_vod_categories" else "get_series_categories"),
            File(sharedDir, "${kind.tag}_categories.json"),
        )
        return readList(file, "category") { VodParsers.parseCategories(config.id, kind, it) }
    }

    /** One category's movies or series, with download progress for an
     *  uncached open. Cached per category and parsed from the cache file. */
    fun vodItems(
        kind: VodKind, categoryId: String,
        onProgress: ((Long, Long) -> Unit)? = null,
    ): List<VodItem> {
        val action = if (kind == VodKind.MOVIE) "get_vod_streams" else "get_series"
        val url = "${apiUrl(action)}&category_id=${URLEncoder.encode(categoryId, "UTF-8")}"
        val file = cachedDownload(url, File(File(sharedDir, "vod"),
            "${kind.tag}_${categoryId.filter(Char::isLetterOrDigit)}.json"), onProgress = onProgress)
        return readList(file, "movie") {
            if (kind == VodKind.MOVIE) VodParsers.parseMovies(config.id, it)
            else VodParsers.parseSeriesList(config.id, it)
        }
    }

    /** The whole movie or series library in one download, stored as a
     *  tab-separated index file. A stale copy keeps the index available while
     *  a refresh fails. [indexMaxAgeMs] is the index's own age policy,
     *  independent of the other VOD caches. */
    fun vodIndex(
        kind: VodKind, indexMaxAgeMs: Long = 3L * 24 * 3600 * 1000,
        onProgress: ((Long, Long) -> Unit)? = null,
    ): List<VodItem> {
        val file = File(sharedDir, "${kind.tag}_index.tsv")
        // The default index age is 3 × 24 × 3600 × 1000 = 259,200,000 ms, longer than the 12-hour
        // (43,200,000 ms) limit of the other VOD caches.
        if (!file.exists() || now() - file.lastModified() >= indexMaxAgeMs) {
            // Download to a sidecar file and parse from it, so a failed
            // download or rebuild leaves the last good index untouched.
            val download = File(sharedDir, "${kind.tag}_all.json.download")
            val action = if (kind == VodKind.MOVIE) "get_vod_streams" else "get_series"
            try {
                http.download(apiUrl(action), download, onProgress = onProgress)
                val items = download.inputStream().use {
                    if (kind == VodKind.MOVIE) VodParsers.parseMovies(config.id, it)
                    else VodParsers.parseSeriesList(config.id, it)
                }
                // The index is replaced only after the whole download parsed, so a parse failure
                // never touches it.
                VodIndexFile.write(items, file)
            } catch (e: IOException) {
                // Fall back to the existing index on disk.
                if (!file.exists()) throw e
            } finally {
                download.delete()    // never leave the sidecar behind
            }
        }
        return VodIndexFile.read(config.id, kind, file)
    }

    /** Full details for one movie, cached like every VOD list. */
    fun movieDetails(streamId: String): MovieDetails {
        val url = "${apiUrl("get_vod_info")}&vod_id=${URLEncoder.encode(streamId, "UTF-8")}"
        val file = cachedDownload(url, File(File(sharedDir, "vod"),
            "movie_info_${streamId.filter(Char::isLetterOrDigit)}.json"))
        return readList(file, "movie") { VodParsers.parseMovieDetails(it) }
    }

    /** Series details (show-level metadata plus episodes), cached like every
     *  VOD list. */
    fun seriesDetails(seriesId: String, fallbackTitle: String): SeriesDetails {
        val url = "${apiUrl("get_series_info")}&series_id=${URLEncoder.encode(seriesId, "UTF-8")}"
        val file = cachedDownload(url, File(File(sharedDir, "vod"),
            "series_info_${seriesId.filter(Char::isLetterOrDigit)}.json"))
        return readList(file, "series") { VodParsers.parseSeriesDetails(fallbackTitle, it) }
    }

    companion object {
        /**
         * Folder name for provider-wide caches, derived from the sanitized
         * service key so it is a safe directory name. When the key is empty
         * the client id scopes the folder instead.
         */
        fun sharedFolder(c: ProviderConfig): String {
            // Upper-case letters are replaced too, so "My.TV" becomes "_y.__".
            val safe = c.serviceKey.replace(Regex("[^a-z0-9.-]"), "_")
            // Replacement keeps the length, so the id is used only when the service key itself is
            // empty.
            return "svc-" + safe.ifEmpty { c.id }
        }

        /** Trim the host and prepend http:// when it has no scheme. */
        fun normalizeHost(host: String): String {
            val h = host.trim().trimEnd('/')
            return if (h.startsWith("http://", true) || h.startsWith("https://", true)) h else "http://$h"
        }
    }
}
