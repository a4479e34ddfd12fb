package com.selnovan.player

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import com.selnovan.engine.AppConfig
import com.selnovan.engine.BrowseStart
import com.selnovan.engine.Profile
import com.selnovan.engine.ProviderConfig
import com.selnovan.engine.SortedChannel
import com.selnovan.engine.StartScreen
import com.selnovan.engine.UpdateService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppController(val app: SelnovanApp, private val scope: CoroutineScope, private val playback: PlaybackManager) {

    // ── Update ──
    private var updateJob: Job? = null

    @Volatile
    internal var downloadCancelled = false

    private var resumeUpdate: UpdateUi.Available? = null

    private var liveReturnKey: String? = null

    private var pendingSync = false

    private var usageCarrySec = 0

    fun checkForUpdate(userAsked: Boolean) {
        if (!serverOn) return
        scope.launch {
            try {
                val m = withContext(Dispatchers.IO) { fetchManifest() }
                // Saved unstamped so recording the check time neither touches profile stamps nor
                // schedules a sync.
                commit(config.copy(lastUpdateCheckMs = System.currentTimeMillis()), stamp = false)
                // Background checks stay silent unless a newer version exists.
                if (UpdateService.isNewer(m, installedVersionCode)) {
                    updateUi = UpdateUi.Available(
                        m, UpdateService.notesSince(m, installedVersionCode),
                        UpdateService.mustUpdate(m, installedVersionCode))
                } else if (userAsked) {
                    updateUi = UpdateUi.Message("You have the latest version ($installedVersionName).")
                }
            } catch (e: Exception) {
                if (userAsked) updateUi = UpdateUi.Message(e.message ?: "Could not check for updates.")
            }
        }
    }

    /** Dismiss the banner; a forced update stays until it is installed. */
    fun dismissUpdate() {
        val u = updateUi
        // A forced update cannot be dismissed; the banner stays.
        if (u is UpdateUi.Available && u.forced) return
        downloadCancelled = true
        updateUi = null
    }

    /** Begin direct download of the update package. */
    fun startUpdate() {
        val u = updateUi as? UpdateUi.Available ?: return
        val m = u.m
        if (!app.packageManager.canRequestPackageInstalls()) {
            // Open the install-permission setting; a failure to open it is ignored.
            runCatching {
                app.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${app.packageName}"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            // Remember the banner so it returns when the message is cleared.
            resumeUpdate = u
            updateUi = UpdateUi.Message(
                "Allow Selnovan to install updates on the next screen, then come back and press Update again.",
            )
            return
        }
        // Reset so an earlier dismissal does not hide errors from this download.
        downloadCancelled = false
        updateUi = UpdateUi.Downloading(m, 0f)
        updateJob = scope.launch {
            try {
                val file = withContext(Dispatchers.IO) {
                    downloadUpdate(m)
                }
                // The authority is the package name plus ".updates" and has to match the
                // FileProvider declared for it.
                val uri = FileProvider.getUriForFile(
                    app, "${app.packageName}.updates", file,
                )
                app.startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
                )
                updateUi = UpdateUi.Message(
                    "The installer is open. Follow its steps; Selnovan restarts when it is done.",
                )
            } catch (e: Exception) {
                // After dismissUpdate sets downloadCancelled, a failed download clears the banner
                // instead of showing an error.
                updateUi = if (!downloadCancelled)
                    UpdateUi.Message(e.message ?: "The update could not be installed.")
                else null
            }
        }
    }

    fun clearUpdateMessage() {
        if (updateUi is UpdateUi.Message) {
            // Brings back the banner saved by startUpdate, or clears the message when none was
            // saved.
            updateUi = resumeUpdate
            resumeUpdate = null
        }
    }

    fun finishSplash() {
        startServerChecks()
        screen = when {
            // Not yet welcomed and no source of any kind: show the local welcome.
            !config.welcomed && config.providers.isEmpty()
                && config.localSources.isEmpty() -> Screen.LocalWelcome
            config.providers.isEmpty() && config.profiles.isEmpty() -> Screen.Setup(firstRun = true)
            config.providers.isEmpty() ->
                if (config.profiles.size == 1 && !config.profiles.first().hasPin)
                    // enterProfile sets the screen itself, so returning skips the assignment
                    // below.
                    return enterProfile(config.profiles.first()) else Screen.ProfilePicker
            config.profiles.size == 1 && !config.profiles.first().hasPin ->
                return enterProfile(config.profiles.first())
            else -> Screen.ProfilePicker
        }
    }

    // ── Profiles ──
    fun enterProfile(p: Profile) {
        vodDetail = null
        // Usage is flushed while the previous profile is still active, before the carried seconds
        // are reset.
        flushUsage()
        playback.stop()
        lock = null
        usageCarrySec = 0
        parentUnlocked = false
        profile = p
        tab = if (config.startScreen == StartScreen.LIVE_TV && config.providers.any { it.enabled })
            Tab.LIVE else Tab.HOME
        liveMode = when (config.browseStart) {
            BrowseStart.FAVORITES -> GroupMode.FAVORITES
            BrowseStart.COUNTRY -> GroupMode.COUNTRY
            BrowseStart.TYPE -> GroupMode.TYPE
        }
        screen = Screen.Main
        liveGroupKey = null
        settingsUnlocked = !p.hasPin && !p.isKids // Only non-kids profiles without a PIN start with settings unlocked
        if (config.providers.any { it.enabled }) {
            // Only an idle or failed catalog is loaded again; one already loading or loaded is
            // left alone.
            if (catalogState is CatalogState.Idle || catalogState is CatalogState.Error) ensureCatalog()
        }
        checkLock()
    }

    fun enterProfileUnlocked(p: Profile) {
        enterProfile(p)
        // Runs after enterProfile, overriding the locked state it gives PIN and kids profiles.
        settingsUnlocked = true
    }

    fun switchProfile() {
        vodDetail = null
        flushUsage()
        playback.stop()
        lock = null
        parentUnlocked = false
        settingsUnlocked = false
        screen = Screen.ProfilePicker
    }

    fun openLocalWelcome() { screen = Screen.LocalWelcome }

    /** Mark the welcome as seen and enter the first profile, creating one if there is none. */
    fun skipWelcome() {
        val c = config.copy(welcomed = true)
        val c2 = if (c.profiles.isEmpty()) c.withProfile(Profile(newId("profile"), "Me"))
            else c
        commit(c2)
        // Reads the committed config, which now holds at least one profile.
        enterProfile(config.profiles.first())
    }

    fun openSetup(firstRun: Boolean) { screen = Screen.Setup(firstRun) }
    fun closeSetup() { screen = if (profile != null) Screen.Main else Screen.ProfilePicker }

    // ── Player ──
    fun play(channels: List<SortedChannel>, index: Int) {
        if (checkLock()) return
        // Null when index is out of range.
        liveReturnKey = channels.getOrNull(index)?.let { key(it) }
        screen = Screen.Player(channels, index)
    }

    fun closePlayer() {
        // With preview on, playback continues behind the main screen, muted unless previewSound is
        // set.
        if (config.previewEnabled && playback.status is PlayStatus.Playing) {
            playback.muted = !config.previewSound
        } else playback.stop()
        screen = Screen.Main
    }

    fun rememberChannel(ch: SortedChannel) {
        // Skipping a repeat avoids a commit that would re-stamp the profile.
        if (profile?.recentChannels?.firstOrNull() == key(ch)) return
        updateProfile { it.withRecentChannel(key(ch)) }
    }

    fun noteWatching(ch: SortedChannel) {
        liveReturnKey = key(ch)
    }

    /* ── Config helpers ── */
    fun toast(text:String){message=text}

    /* Persist the config. Only stamped commits that change profiles
       schedule an automatic sync. */
    fun commit(newConfigIn: AppConfig, stamp: Boolean = true) {
        val old = config
        // Stamp changedMs on profiles whose settings changed; usage fields
        // and the stamp itself are left out of the comparison.
        val newConfig = if (!stamp) newConfigIn
            else newConfigIn.copy(profiles = newConfigIn.profiles.map { np ->
                val op = old.profiles.firstOrNull { it.id == np.id }
                // A profile counts as changed when it is new or differs in anything but usageDay,
                // usageSec and changedMs, so usage ticks never move its changedMs. An unchanged
                // profile keeps its old stamp; a renamed one gets the current time.
                val changed = if (op == null ||
                    op.copy(usageDay = null, usageSec = 0, changedMs = 0) !=
                    np.copy(usageDay = null, usageSec = 0, changedMs = 0))
                    System.currentTimeMillis() else op.changedMs
                np.copy(changedMs = changed)
            })
        config = newConfig
        app.store.save(newConfig)
        // Only stamped commits whose profile list differs schedule a sync, so update-check stamps
        // and usage-free no-ops never trigger one.
        if (stamp && newConfig.profiles != old.profiles) {
            val ss = newConfig.sync
            if (ss?.auto == true) scheduleSync()
        }
        // The active profile is looked up again by id so it reflects the saved copy; it becomes
        // null if that profile was removed.
        profile = profile?.let { p -> newConfig.profiles.firstOrNull { it.id == p.id } }
        applyRuntimeSettings(old)
    }

    /**
     * Setup finished with a freshly-added source: persist it, clear any
     * stale catalog, and take the user on to start — creating one
     * profile when there is none yet.
     */
    fun addProviderAndContinue(p: ProviderConfig, firstProfileName: String?) {
        var c = config.withProvider(p)
        if (c.profiles.isEmpty()) {
            val name = firstProfileName?.takeIf { it.isNotBlank() } ?: "Me"
            c = c.withProfile(Profile(id = newId("profile"), name = name))
        }
        commit(c)
        app.catalog.forget(p.id)
        catalogState = CatalogState.Idle
        pendingSync = true
        // With no active profile and a single one, it is entered directly.
        if (profile == null && c.profiles.size == 1) enterProfile(c.profiles.first())
        else closeSetup()
        // Already on the main screen: load the catalog with the new source now.
        if (screen == Screen.Main) ensureCatalog()
    }

    fun removeProvider(id: String) {
        commit(config.withoutProvider(id))
        app.catalog.forget(id)
        catalogState = CatalogState.Idle
        // Removing the last source returns to first-run setup.
        if (config.providers.isEmpty()) screen = Screen.Setup(firstRun = true) else ensureCatalog()
    }

    fun makeDefaultProvider(id: String) {
        commit(config.withDefaultProvider(id))
        catalogState = CatalogState.Idle
        ensureCatalog()
    }

}
