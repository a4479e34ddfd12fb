package com.selnovan.player

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import com.selnovan.engine.MovieDetails
import com.selnovan.engine.SeriesDetails
import com.selnovan.engine.VodCategory
import com.selnovan.engine.VodItem
import com.selnovan.engine.VodKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppController(private val app: SelnovanApp, context: Context) {

    /**
     * SupervisorJob keeps one failing child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val playback = PlaybackManager(app)

    private var loginJob: Job? = null
    private var syncJob: Job? = null
    private var sleepJob: Job? = null

    /** Set when login sharing stops, ahead of the sync that follows. */
    private var clearLoginsNext = false

    // ── Cloud sync ──

    fun chooseLoginSharing(share: Boolean, withPassphrase: Boolean) {
        val sync = config.sync ?: return
        if (share && !withPassphrase) {
            // Sharing without a passphrase clears any stored one and marks sharing as "auto".
            commit(config.copy(sync = sync.copy(passphrase = "", shareLogins = "auto")), false)
            cloudUi = CloudUi.Idle
            syncNow(true)
            return
        }
        if (share) {
            cloudUi = CloudUi.NeedPassphrase
            return
        }
        commit(config.copy(sync = sync.copy(passphrase = "", shareLogins = "no")), false)
        cloudUi = CloudUi.Idle
        syncNow(true)
    }

    fun stopSharingLogins() {
        val sync = config.sync ?: return
        commit(config.copy(sync = sync.copy(passphrase = "", shareLogins = "no")), false)
        // Set before syncNow, so the sync it starts can act on it. If that sync is skipped, the
        // flag stays set for a later one.
        clearLoginsNext = true
        syncNow(true)
    }

    fun startSharingLogins() {
        cloudUi = CloudUi.NeedPassphrase
    }

    fun disconnectCloud() {
        // Pending login and sync jobs are cancelled first so none runs after the sync settings are
        // removed.
        loginJob?.cancel()
        syncJob?.cancel()
        commit(config.copy(sync = null), false)
        cloudUi = CloudUi.Idle
        cloudMessage = null
        toast("Disconnected. Your profiles stay on this TV.")
    }

    fun setAutoSync(on: Boolean) {
        val sync = config.sync ?: return
        commit(config.copy(sync = sync.copy(autoSync = on)), false)
    }

    /** Runs a sync 45 seconds from now, replacing any pending one. */
    private fun scheduleSync() {
        syncJob?.cancel()
        syncJob = scope.launch {
            delay(45_000L)
            syncNow(false)
        }
    }

    fun syncNow(userAsked: Boolean) {
        val sync = config.sync
        // Any call made while a sync is already Working, or before the sync settings are ready, is
        // dropped rather than queued.
        if (sync != null && sync.ready && cloudUi != CloudUi.Working) {
            scope.launch { runSync(userAsked, this@AppController, sync) }
        }
    }

    // ── VOD ──

    val vodIndex: androidx.compose.runtime.snapshots.SnapshotStateMap<VodKind, VodIndexState> =
        androidx.compose.runtime.mutableStateMapOf()

    private val vodIndexJobs = hashSetOf<VodKind>()

    val vodIndexBusy: Boolean
        get() = vodIndex.values.any { it is VodIndexState.Building }

    /** Builds the VOD index in the background (no-op once ready or already building). */
    fun ensureVodIndex(kind: VodKind) {
        // The kind is recorded before the launch, so repeated calls while a build runs don't start
        // a second job.
        if (kind in vodIndexJobs || vodIndex[kind] is VodIndexState.Ready) return
        val providers = vodProviders()
        if (providers.isEmpty()) return
        vodIndexJobs += kind
        scope.launch { loadVodIndex(providers, this@AppController, kind) }
    }

    /** Load all categories for a tab across providers, dropping duplicates. */
    suspend fun loadVodCategories(kind: VodKind): List<VodCategory> = withContext(Dispatchers.IO) {
        // Higher-order providers come first, so when categories repeat (same lang, kind and
        // case-insensitive name), the highest-order provider's copy is the one kept.
        vodProviders().sortedByDescending { it.order }
            .flatMap { app.catalog.vodCategories(it, kind) }
            .distinctBy { Triple(it.lang, it.name.lowercase(), it.kind) }
    }

    /** Load one category's items. */
    suspend fun loadVodItems(cat: VodCategory): List<VodItem> = withContext(Dispatchers.IO) {
        val provider = config.providers.firstOrNull { it.id == cat.providerId } ?: return@withContext emptyList()
        app.catalog.vodItems(provider, cat.kind, cat.id)
    }

    /** Fetch a movie's details on demand. */
    suspend fun loadMovieDetails(item: VodItem): MovieDetails = withContext(Dispatchers.IO) {
        // Throws NoSuchElementException if no configured provider matches the item. loadVodItems
        // returns an empty list in that case.
        val provider = config.providers.first { it.id == item.providerId }
        app.catalog.movieDetails(provider, item.id)
    }

    suspend fun loadSeriesDetails(item: VodItem): SeriesDetails = withContext(Dispatchers.IO) {
        val provider = config.providers.first { it.id == item.providerId }
        val d = app.catalog.seriesDetails(provider, item.id, item.title)
        seasonCounts[item.key] = d.seasons.size
        d
    }

    fun toggleVodFavorite(item: VodItem) {
        // Read before toggling so the toast describes the change. With no profile this counts as
        // not a favourite.
        val was = profile?.isVodFavorite(item.key) ?: false
        updateProfile { it.toggleVodFavorite(item) }
        toast(if (!was) "Added \"${item.title}\" to favorites" else "Removed \"${item.title}\" from favorites")
    }

    fun watch(targets: List<WatchTarget>, index: Int, fromStart: Boolean = false) {
        if (checkLock()) return
        val t = targets.getOrNull(index) ?: return
        playback.stop()
        // A stored position is used only when it is resumable. Otherwise playback starts at 0.
        val resume = if (fromStart) null
        else profile?.progressFor(t.key)?.takeIf { it.resumable }
        setScreen(Screen.Watch(targets, index, resume?.positionMs ?: 0L))
    }

    /** Resolve the playable URL for a target. */
    fun watchUrl(t: WatchTarget): String? {
        // These kinds carry their own URL and need no provider. A blank URL yields null.
        if (t.kind == "local" || t.kind == "podcast" || t.kind == "audiobook" || t.kind == "archive" || t.kind == "archiveaudio")
            return t.url.takeIf { it.isNotBlank() }
        val provider = config.providers.firstOrNull { it.id == t.providerId } ?: return null
        val client = app.catalog.xtreamClient(provider)
        // A blank extension falls back to "mp4".
        return if (t.kind == "episode") client.episodeUrl(t.id, t.ext.ifBlank { "mp4" })
        else client.movieUrl(t.id, t.ext.ifBlank { "mp4" })
    }

    fun saveProgress(t: WatchTarget, positionMs: Long, durationMs: Long) {
        // Nothing is saved when there is no profile or when both values are zero or less.
        if (profile == null || (positionMs <= 0 && durationMs <= 0)) return
        updateProfile { it.withProgress(t.toProgress(positionMs, durationMs, System.currentTimeMillis())) }
    }

    fun openPictures(items: List<PictureItem>, index: Int) {
        playback.stop()
        setScreen(Screen.Pictures(items, index))
    }

    fun closePictures() {
        setScreen(Screen.Main)
    }

    // ── Sleep timer ──

    /** Epoch-millis when the sleep timer fires, or 0 when off. */
    var sleepAtMs by mutableLongStateOf(0L)
        private set

    fun setSleepTimer(minutes: Int) {
        sleepJob?.cancel()
        if (minutes <= 0) {
            sleepAtMs = 0L
            return
        }
        // Long arithmetic avoids Int overflow, e.g. 90 minutes gives 5,400,000 ms.
        sleepAtMs = System.currentTimeMillis() + minutes * 60_000L
        sleepJob = scope.launch { runSleepTimer(minutes, this@AppController) }
    }
}
