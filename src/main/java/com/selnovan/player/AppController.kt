package com.selnovan.player

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.core.content.FileProvider
import com.selnovan.engine.AccountInfo
import com.selnovan.engine.AmbientPicture
import com.selnovan.engine.AppConfig
import com.selnovan.engine.Audiobook
import com.selnovan.engine.AuthFailedException
import com.selnovan.engine.BlockRules
import com.selnovan.engine.BrowseStart
import com.selnovan.engine.CatalogService
import com.selnovan.engine.CloudStore
import com.selnovan.engine.ConfigStore
import com.selnovan.engine.ConnectionGuard
import com.selnovan.engine.ContentLanguages
import com.selnovan.engine.DeviceLogin
import com.selnovan.engine.Dropbox
import com.selnovan.engine.EpgResult
import com.selnovan.engine.GoogleDrive
import com.selnovan.engine.KidsPolicy
import com.selnovan.engine.KidsPreset
import com.selnovan.engine.LoadEvent
import com.selnovan.engine.LoadStage
import com.selnovan.engine.LocalSource
import com.selnovan.engine.LockReason
import com.selnovan.engine.LoginPoll
import com.selnovan.engine.MovieDetails
import com.selnovan.engine.NetAuth
import com.selnovan.engine.Parents
import com.selnovan.engine.PinAttempts
import com.selnovan.engine.Podcast
import com.selnovan.engine.Profile
import com.selnovan.engine.ProfileKind
import com.selnovan.engine.ProviderConfig
import com.selnovan.engine.ProviderCoolingDownException
import com.selnovan.engine.ProviderLogin
import com.selnovan.engine.ProviderRejectedException
import com.selnovan.engine.ProviderType
import com.selnovan.engine.RadioStation
import com.selnovan.engine.RefreshPolicy
import com.selnovan.engine.RegisterResult
import com.selnovan.engine.RegistryStatus
import com.selnovan.engine.ReleaseNotes
import com.selnovan.engine.SeriesDetails
import com.selnovan.engine.SortedChannel
import com.selnovan.engine.StartScreen
import com.selnovan.engine.SyncResult
import com.selnovan.engine.SyncSettings
import com.selnovan.engine.SyncStatus
import com.selnovan.engine.UpdateManifest
import com.selnovan.engine.UpdateService
import com.selnovan.engine.VodCategory
import com.selnovan.engine.VodItem
import com.selnovan.engine.VodKind
import com.selnovan.engine.VodSearchIndex
import com.selnovan.engine.rules
import com.selnovan.player.ui.ToggleFavCatUpdate
import java.io.File
import java.io.IOException
import java.time.ZoneId
import java.util.HashSet
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppController(
    internal val app: SelnovanApp,
    val serverUrl: String,
) {
    /**
     * SupervisorJob keeps one failed child job from cancelling the scope's other jobs.
     * Main.immediate runs launched code at once when already on the main thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Loaded synchronously while the controller is built, so the first frame already sees the
     * stored config. Outside init it changes only through this class.
     */
    var config by mutableStateOf(app.store.load()); private set

    var screen: Screen by mutableStateOf(Screen.Splash); private set
    var profile: Profile? by mutableStateOf(null); internal set
    var tab by mutableStateOf(Tab.HOME)
    var catalogState: CatalogState by mutableStateOf(CatalogState.Idle); internal set
    var message: String? by mutableStateOf(null)
    /** The sync sheet's state; null when it isn't showing. */
    var sync: SyncUi? by mutableStateOf(null); private set

    /**
     * The live-TV grouping mode and the group the live-TV view is drilled into (null = groups list).
     * Held in memory only, not in the store, so they reset when the app restarts.
     */
    var liveMode by mutableStateOf(GroupMode.COUNTRY)
    var liveGroupKey: String? by mutableStateOf(null)

    /** The app's connection guard and catalog service, re-exposed from [SelnovanApp]. */
    val guard: ConnectionGuard get() = app.guard
    val service: CatalogService get() = app.catalog
    /**
     * Any failure to read or parse the file leaves this null instead of failing construction.
     */
    val setupPrefill: ProviderConfig? = runCatching {
        // Developer convenience: the first provider from <app-external-dir>/providers.prefill.json,
        // if that file exists; null otherwise.
        app.getExternalFilesDir(null)?.let { dir ->
            File(dir, "providers.prefill.json")
                .takeIf { it.exists() }
                ?.let { ConfigStore.importSeed(AppConfig(), it.readText()).providers.firstOrNull() }
        }
    }.getOrNull()
    /**
     * A concurrent map, not snapshot state, so changes to it don't trigger recomposition. It is
     * written from the IO pool and read on the main thread.
     */
    internal val accounts = ConcurrentHashMap<String, AccountInfo>()
    // The playback orchestrator.
    val playback = PlaybackManager(app, this)

    /** The in-app text search query. */
    var searchQuery by mutableStateOf("")
    /**
     * Not state-backed, so writing it doesn't redraw anything.
     */
    var liveReturnKey: String? = null
    /** PIN-unlocked to enter Settings. */
    var settingsUnlocked by mutableStateOf(false)
    /**
     * Parent/Kids: PIN-unlocked to leave the Kids home for the full catalogue. Held in memory only,
     * like [settingsUnlocked], so it re-locks on restart.
     */
    var parentUnlocked by mutableStateOf(false)

    /** Backoff for PIN-based attempt throttles (parent + adult) — see `PinAttempts`. */
    val pinAttempts = PinAttempts()

    /** Drawn as the lock overlay; null when no lock applies. */
    var lock: LockUi? by mutableStateOf(null); private set

    /** The pending adult-content gate; null when no PIN prompt is showing. */
    var adultGate: String? by mutableStateOf(null)

    /**
     * A getter, so each read picks up a changed system time zone.
     */
    private val zone: ZoneId get() = ZoneId.systemDefault()

    /** Whether a parental PIN can be verified against the profiles. */
    val canVerifyParent: Boolean get() = Parents.canVerify(config.profiles)

    /** Seconds the parent-PIN keypad is locked out for. */
    fun parentSecondsLocked(): Int = pinAttempts.secondsLocked(PARENT_KEY)

    /** Verifies the guardian PIN against the profiles and records the attempt. */
    fun checkParentPin(pin: String): Boolean =
        Parents.verify(config.profiles, pin).also { if (it) pinAttempts.recordRight(PARENT_KEY) else pinAttempts.recordWrong(PARENT_KEY) }

    /** Adult-gate keypad: checks the adult PIN and records the attempt. */
    fun checkAdultPin(pin: String): Boolean =
        config.checkAdultPin(pin).also { if (it) pinAttempts.recordRight(ADULT_KEY) else pinAttempts.recordWrong(ADULT_KEY) }

    /** Seconds the adult-gate keypad is locked out for. */
    fun adultSecondsLocked(): Int = pinAttempts.secondsLocked(ADULT_KEY)

    /** Stores a new adult PIN in the config. */
    fun setAdultPin(pin: String) {
        commit(config.withAdultPin(pin))
    }

    /**
     * Parent/Kids: creates a kids profile and returns it as stored in the config.
     */
    fun addKidsProfile(name: String, colorIndex: Int, preset: KidsPreset,
                       dailyLimitMin: Int?, quietFromMin: Int?, quietToMin: Int?): Profile {
        // A blank or whitespace-only name such as "  " is stored as "Kids".
        val profile = Profile(
            id = Companion.newId("profile"), name = name.trim().ifEmpty { "Kids" }, colorIndex = colorIndex,
            kind = ProfileKind.KIDS, kidsPreset = preset,
            dailyLimitMin = dailyLimitMin, quietFromMin = quietFromMin, quietToMin = quietToMin,
        )
        commit(config.withProfile(profile))
        // Looks the profile up again in the committed config. This throws NoSuchElementException
        // if withProfile didn't keep a profile with this id.
        return config.profiles.first { it.id == profile.id }
    }

    /** Parent/Kids: edit a kids profile's content preset + limits (never the kind or the PIN). */
    fun updateKids(id: String, preset: KidsPreset, dailyLimitMin: Int?, quietFromMin: Int?, quietToMin: Int?) {
        editProfile(id) { it.copy(kidsPreset = preset, dailyLimitMin = dailyLimitMin, quietFromMin = quietFromMin, quietToMin = quietToMin) }
    }

    /** The current screensaver pictures; null when the screensaver is off. */
    var screensaver: List<AmbientPicture>? by mutableStateOf(null); private set
    // Set while the screensaver pictures are being loaded off the main thread.
    private var screensaverLoading = false
    /** Last user interaction (via [noteInput]), epoch ms — read by the idle ticker.
     *  Initialised to now so a fresh session doesn't start out idle. */
    @Volatile private var lastInputMs = System.currentTimeMillis()

    /** Records user input; dismisses the screensaver if it's showing and returns whether it was. */
    fun noteInput(): Boolean {
        // Stamped before the screensaver check, so input that dismisses the screensaver also
        // restarts the idle timer.
        lastInputMs = System.currentTimeMillis()
        if (screensaver != null) {
            screensaver = null
            // True only when this input dismissed the screensaver, so the caller can tell a
            // dismissing press from a normal one.
            return true
        }
        return false
    }

    internal var clearLoginsNext = false

    /* ---- idle / kids tickers ------------------------------------------------ */

    // One-shot guard: startServerChecks runs its work only once.
    private var serverChecksStarted = false

    /** Periodic check that shows the screensaver once the app has been idle long enough. */
    private fun startIdleTicker() {
        scope.launch {
            val intervalSec = 20
            while (true) {
                // The check only runs every 20 s, so with screensaverMin = 5 the screensaver
                // appears between 300,000 and 320,000 ms after the last input.
                delay(intervalSec * 1000L)
                val mins = config.screensaverMin
                if (
                    mins > 0 &&
                    screensaver == null &&
                    !screensaverLoading &&
                    screen == Screen.Main &&
                    lock == null &&
                    playback.status is PlayStatus.Idle &&
                    playback.vod == null &&
                    playback.current == null &&
                    System.currentTimeMillis() - lastInputMs >= mins * 60_000L
                ) {
                    // Keeps the next 20-second tick from starting a second load while this one
                    // runs.
                    screensaverLoading = true
                    val pictures = withContext(Dispatchers.IO) { idleTickerPicsCall(this@AppController) }
                    screensaverLoading = false
                    // Activity gate: a remote key mid-load bumps lastInputMs
                    // and the screensaver must NOT pop over the user.
                    if (pictures.isNotEmpty() && System.currentTimeMillis() - lastInputMs >= mins * 60_000L) {
                        // With no pictures or fresh input, the idle clock restarts, so the next
                        // attempt waits a full idle period again.
                        screensaver = pictures
                    } else lastInputMs = System.currentTimeMillis()
                }
            }
        }
    }

    // Kids usage metering accumulates locally and is flushed to the config
    // once a minute at most.
    private var usageCarrySec = 0

    private fun startKidsTicker() {
        scope.launch {
            while (true) {
                delay(15_000)
                tickKids()
            }
        }
    }

    private fun tickKids() {
        val p = profile ?: return
        if (!p.isKids || lock != null) return
        // Only playing time counts, in 15-second steps matching the tick delay; browsing menus
        // costs no allowance.
        if (playback.status is PlayStatus.Playing) usageCarrySec += 15
        val now = System.currentTimeMillis()
        // Projects the unflushed seconds onto a copy of the profile only; nothing is saved here,
        // so the same carry can be added again later without double counting.
        val pp = KidsPolicy.addUsage(p, usageCarrySec, now, zone)
        val reason = KidsPolicy.lockReason(pp, now, zone)
        // Four playing ticks (4 × 15 = 60 s) reach a flush, so at most about a minute of usage is
        // unsaved at any time.
        if (usageCarrySec >= 60) {
            flushUsage()
        }
        if (reason != null) triggerLock(reason)
    }

    private fun flushUsage() {
        val p = profile ?: return
        if (usageCarrySec > 0 && p.isKids) {
            // The carry is applied once and zeroed right away, so later projections start from the
            // committed profile.
            val pp = KidsPolicy.addUsage(p, usageCarrySec, System.currentTimeMillis(), zone)
            usageCarrySec = 0
            commit(config.withProfile(pp))
        }
    }

    private fun triggerLock(reason: LockReason) {
        // Pending seconds are saved before the lock so the usage that caused it is kept.
        flushUsage()
        playback.stop()
        // Only viewer screens are left; other screens stay as they are.
        if (screen is Screen.Player || screen is Screen.Watch) screen = Screen.Main
        lock = LockUi(
            reason,
            profile?.name ?: "",
            profile?.quietToMin?.let { KidsPolicy.timeText(it) },
        )
    }

    /** Check before entering a viewer; true = locked (screen swapped). */
    fun checkLock(): Boolean {
        val p = profile ?: return false
        if (!p.isKids) return false
        val now = System.currentTimeMillis()
        val pp = KidsPolicy.addUsage(p, usageCarrySec, now, zone)
        // Uses the same projection as the ticker, so a viewer cannot open in the gap before the
        // next 15-second tick.
        val reason = KidsPolicy.lockReason(pp, now, zone) ?: return false
        triggerLock(reason)
        return true
    }

    fun grantExtension(minutes: Int) {
        // Carried seconds are committed before the extension is built from the profile.
        flushUsage()
        val p = profile ?: return
        val pp = KidsPolicy.grantExtension(p, minutes, System.currentTimeMillis())
        commit(config.withProfile(pp))
        lock = null
    }

    /* ---- config ------------------------------------------------------------ */

    /** Push settings to the live subsystems (NetAuth, catalog refresh, decoders). */
    private fun applyRuntimeSettings(old: AppConfig?) {
        NetAuth.set(config.localSources)
        // Refresh interval 0 = never refresh automatically.
        app.catalog.maxAgeMs =
            if (config.refreshHours <= 0) Long.MAX_VALUE / 4 else config.refreshHours * 3_600_000L
        // Codec / buffer changes need a rebuilt player.
        if (old != null && (old.decoder != config.decoder || old.bufferMode != config.bufferMode)) {
            // A null old config means first application, so no rebuild happens.
            playback.rebuildPlayer()
        }
    }

    fun updateConfig(transform: (AppConfig) -> AppConfig) = commit(transform(config))

    /* ================================================================ */
    /* Server: invite onboarding, revocation check and update checks.   */
    /* A blank server URL turns all of it off.                          */
    /* ================================================================ */

    private val inviteRequired: Boolean get() = serverOn

    val serverOn: Boolean get() = serverUrl.isNotBlank()

    var serverGate: ServerGate? by mutableStateOf(null)
        private set
    var inviteBusy: Boolean by mutableStateOf(false)
        private set
    var inviteError: String? by mutableStateOf(null)
        private set

    var updateUi: UpdateUi? by mutableStateOf(null)
        internal set
    var speedTestOpen: Boolean by mutableStateOf(false)

    /**
     * A failed lookup yields null, giving version code 0 and name "?".
     */
    private val packageInfo: PackageInfo?
        get() = runCatching { app.packageManager.getPackageInfo(app.packageName, 0) }.getOrNull()

    val installedVersionCode: Int
        get() = packageInfo?.versionCode ?: 0

    val installedVersionName: String
        get() = packageInfo?.versionName ?: "?"

    /** Auto-popups never interrupt playback or an open dialog/screen. */
    val canShowUpdate: Boolean
        get() = (screen == Screen.Main || screen == Screen.ProfilePicker) &&
            playback.status is PlayStatus.Idle && playback.vod == null &&
            playback.current == null && languageOverlay == null && adultGate == null

    /** Runs once per launch. */
    private fun startServerChecks() {
        if (serverChecksStarted || !serverOn) return
        // Set before any work so a second call returns at once.
        serverChecksStarted = true
        // Clear leftover update downloads.
        runCatching { File(app.cacheDir, "updates").listFiles()?.forEach { it.delete() } }
        if (config.installId.isEmpty()) {
            commit(config.copy(installId = UUID.randomUUID().toString()), false)
        }
        if (inviteRequired && !config.registered) {
            serverGate = ServerGate.NeedsInvite
        } else afterRegistration()
    }

    /** The same everyday checks once onboarding succeeded. */
    private fun afterRegistration() {
        scope.launch {
            val status = withContext(Dispatchers.IO) { fetchRegistryStatus(this@AppController) }
            // A null status, such as an unreachable server, counts as allowed; only an explicit
            // refusal blocks.
            if (status != null && !status.allowed) {
                // Kill switch: stop whatever plays and hold a blocking screen.
                playback.stop()
                serverGate = ServerGate.Blocked(
                    status.message ?: "This copy of Selnovan is no longer active.",
                )
                // A blocked copy skips the update check.
                return@launch
            }
            // 7 × 86,400,000 = 604,800,000 ms, so automatic checks happen at most weekly.
            if (config.autoUpdate && System.currentTimeMillis() - config.lastUpdateCheckMs >= 7 * 86_400_000L) {
                checkForUpdate(userAsked = false)
            }
        }
    }

    fun registerInvite(code: String) {
        // Ignores repeat taps while a request is in flight, and blank codes.
        if (inviteBusy || code.isBlank()) return
        inviteBusy = true
        inviteError = null
        scope.launch {
            try {
                when (val result = withContext(Dispatchers.IO) { registerInviteCall(this@AppController, code) }) {
                    RegisterResult.Ok -> {
                        commit(config.copy(registered = true), false)
                        serverGate = null
                        afterRegistration()
                    }

                    is RegisterResult.Refused -> inviteError = result.message
                }
            } catch (e: Exception) {
                inviteError = e.message ?: "Could not reach the Selnovan server."
            } finally {
                // Clears the busy flag on success, refusal and error alike.
                inviteBusy = false
            }
        }
    }

    // ── Update ──
    private var updateJob: Job? = null

    @Volatile
    internal var downloadCancelled = false

    private var resumeUpdate: UpdateUi.Available? = null

    private var pendingSync = false

    fun checkForUpdate(userAsked: Boolean) {
        if (!serverOn) return
        scope.launch {
            try {
                val m = withContext(Dispatchers.IO) { fetchUpdateManifest(this@AppController) }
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
        val m = u.manifest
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
                    updateDownloadCall(this@AppController, m)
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

    /** Full screen on [ch] within [channels]. */
    fun openFullScreen(ch: SortedChannel, channels: List<SortedChannel>) = play(channels, channels.indexOf(ch))

    fun closePlayer() {
        // With preview on, playback continues behind the main screen, muted unless previewSound is
        // set.
        if (config.previewEnabled && playback.status is PlayStatus.Playing) {
            playback.setMuted(!config.previewSound)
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
                // A profile counts as changed when it is new or differs in anything but usageDate,
                // usageSec and changedMs, so usage ticks never move its changedMs. An unchanged
                // profile keeps its old stamp; a renamed one gets the current time.
                val changed = if (op == null ||
                    op.copy(usageDate = null, usageSec = 0, changedMs = 0) !=
                    np.copy(usageDate = null, usageSec = 0, changedMs = 0))
                    System.currentTimeMillis() else op.changedMs
                np.copy(changedMs = changed)
            })
        config = newConfig
        app.store.save(newConfig)
        // Only stamped commits whose profile list differs schedule a sync, so update-check stamps
        // and usage-free no-ops never trigger one.
        if (stamp && newConfig.profiles != old.profiles) {
            if (newConfig.sync?.auto == true) scheduleSync()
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

    fun setProviderEnabled(id: String, enabled: Boolean) {
        val p = config.providers.firstOrNull { it.id == id } ?: return
        // Disabling a provider also clears its default flag.
        commit(
            config.withProvider(
                p.copy(
                    isDefault = p.isDefault && enabled,
                    enabled = enabled,
                ),
            ),
        )
        // The catalog state is reset before ensureCatalog runs, so the provider change is
        // reflected in the catalog.
        catalogState = CatalogState.Idle
        ensureCatalog()
    }

    /** Adds a login to a provider. A provider without a username takes it as
     *  its main login; otherwise it is stored as an extra login. */
    fun addProviderLogin(providerId: String, label: String, username: String, password: String) {
        val p = config.providers.firstOrNull { it.id == providerId } ?: return
        // The first login becomes the main one and enables the provider, so the catalog is
        // rebuilt. An extra login leaves the catalog as it is.
        if (p.username.isEmpty()) {
            commit(
                config.withProvider(
                    p.copy(
                        username = username.trim(),
                        password = password,
                        enabled = true,
                        loginLabel = label.trim().ifEmpty { "Main" },
                    ),
                ),
            )
            catalogState = CatalogState.Idle; ensureCatalog()
        } else {
            // The default label numbers the new login after the existing ones: with 2 logins it
            // becomes "Login 3". The username is trimmed, the password is kept as typed.
            val login = ProviderLogin(label.trim().ifEmpty { "Login ${p.allLogins.size + 1}" }, username.trim(), password)
            commit(config.withProvider(p.withAddedLogin(login)))
        }
    }

    fun useProviderLogin(providerId: String, index: Int) {
        val p = config.providers.firstOrNull { it.id == providerId } ?: return
        // Playback stops before the login changes, and the cached limits for this provider are
        // dropped so the old login's limits are not shown. The refetch reads the committed config,
        // so it uses the newly selected login.
        playback.stop()
        commit(config.withProvider(p.usingLogin(index)))
        accounts.remove(providerId)
        loadAccountLimits(config.providers.filter { it.id == providerId })
    }

    fun removeProviderLogin(providerId: String, index: Int) {
        val p = config.providers.firstOrNull { it.id == providerId } ?: return
        commit(config.withProvider(p.withoutOtherLogin(index)))
    }

    fun setCombine(on: Boolean) {
        commit(config.copy(combineProviders = on))
        catalogState = CatalogState.Idle; ensureCatalog()
    }

    fun setRadio(on: Boolean) {
        // Playback stops before the switch is turned off, and the radio tab is left for settings.
        if (!on) playback.stop()
        commit(config.copy(radio = on))
        if (!on && tab == Tab.RADIO) tab = Tab.SETTINGS
    }

    /** Sets the content languages; only valid keys are kept. */
    fun setLanguages(keys: Set<String>) {
        commit(config.copy(languages = ContentLanguages.valid(keys)))
    }

    /** Sets for which content types the language filter applies. */
    fun setLanguageScopes(
        radio: Boolean,
        podcasts: Boolean,
        iptv: Boolean,
        books: Boolean = config.languagesBooks,
    ) {
        commit(
            config.copy(
                languagesRadio = radio,
                languagesPodcasts = podcasts,
                languagesIptv = iptv,
                languagesBooks = books,
            ),
        )
    }

    /** Audiobooks feature switch. Turning it off leaves the books tab. */
    fun setAudiobooks(on: Boolean) {
        commit(config.copy(audiobooks = on))
        if (!on && tab == Tab.BOOKS) tab = Tab.SETTINGS
    }

    /** Archive feature switch. Turning it off leaves the archive tab. */
    fun setArchive(on: Boolean) {
        commit(config.copy(archive = on))
        if (!on && tab == Tab.ARCHIVE) tab = Tab.SETTINGS
    }
    fun toggleBook(b: Audiobook) { commit(config.toggleBook(b)) }

    // --- First-start language question ----------------------------------
    /** Holds the language overlay state. */
    var languageOverlay: String? by mutableStateOf(null)

    /** Marks the question as asked (answered or skipped), so it shows only once. */
    fun markLanguagesAsked() {
        // Commits only on the first call; later calls change nothing.
        if (!config.languagesAsked) commit(config.copy(languagesAsked = true))
    }

    // --- Podcasts --------------------------------------------------------
    fun setPodcasts(on: Boolean) {
        commit(config.copy(podcasts = on))
        if (!on && tab == Tab.PODCASTS) tab = Tab.SETTINGS
    }
    fun toggleSubscription(p: Podcast) { commit(config.toggleSubscription(p)) }

    // --- Radio -----------------------------------------------------------
    fun toggleRadioFavorite(s: RadioStation) { commit(config.toggleRadioFavorite(s)) }

    /** Plays one internet-radio station through the normal playback path
     *  via a WatchTarget. */
    fun playRadio(s: RadioStation) {
        // The "radio:" prefix keeps station ids apart from other watch targets; playback starts at
        // position 0.
        playback.startWatch(
            WatchTarget(
                "radio:${s.id}", s.name, s.country, s.logoUrl, kind = "radio",
                url = s.url,
            ),
            s.url, 0,
        )
    }

    /** Preview switch; turning it off stops playback. */
    fun setPreview(on: Boolean) { commit(config.copy(previewEnabled = on)); if (!on) playback.stop() }

    // --- Profiles --------------------------------------------------------
    fun updateProfile(transform: (Profile) -> Profile) {
        val current = profile ?: return
        commit(config.withProfile(transform(current)))
    }

    /** Edits a profile by id, for the profile-management screen, since
     *  `updateProfile` always acts on the *active* one. */
    fun editProfile(id: String, transform: (Profile) -> Profile) {
        val current = config.profiles.find { it.id == id } ?: return
        commit(config.withProfile(transform(current)))
    }
    fun addProfile(name: String): Profile {
        // Colors cycle through 6 indices: the seventh profile (size 6) gets index 0 again.
        val p = Profile(id = newId("profile"), name = name.trim().ifEmpty { "Profile" }, colorIndex = config.profiles.size % 6)
        commit(config.withProfile(p))
        // Returns the profile as read back from the committed config.
        return config.profiles.first { it.id == p.id }
    }

    /** Deletes a profile. The last remaining profile is never removed. If the
     *  active profile is deleted, the profile switch is shown again. */
    fun removeProfile(id: String) {
        if (config.profiles.size <= 1) return
        // Checked before the commit, while the profile is still in the config.
        val wasActive = profile?.id == id
        commit(config.withoutProfile(id))
        // The active profile is cleared before the switch, so no deleted profile stays selected.
        if (wasActive) { profile = null; switchProfile() }
    }
    fun updateBlocks(transform: (BlockRules) -> BlockRules) {
        // Without an active profile no rules change.
        val c = profile ?: return
        commit(config.withProfile(c.copy(blocks = transform(c.blocks))))
    }
    fun blockCategory(providerId: String, categoryId: String, name: String) {
        updateBlocks { it.blockCategory(providerId, categoryId) }
        toast("Blocked \"$name\" - undo in Settings")
    }
    fun blockCategories(keys: List<Pair<String, String>>, name: String, count: Int? = null) {
        // Rules are applied in list order; an empty list leaves them unchanged.
        updateBlocks { b -> keys.fold(b) { acc, (p, c) -> acc.blockCategory(p, c) } }
        // With count 12 the suffix is " (12 channels)"; a null count adds nothing.
        val n = count?.let { " ($it channels)" } ?: ""
        toast("Blocked category \"$name\"$n - undo in Settings")
    }
    fun blockChannel(ch: SortedChannel) { updateBlocks { it.blockChannel(ch) }; toast("Blocked channel \"${ch.name}\" - undo in Settings") }
    fun blockCountry(code: String, name: String, count: Int? = null) {
        updateBlocks { it.blockCountry(code) }
        val n = count?.let { " ($it channels)" } ?: ""
        toast("Blocked country \"$name\"$n - undo in Settings")
    }

    /** Toggles a country as favorite: press again to remove. */
    fun toggleFavoriteCountry(code: String, name: String) {
        val current = profile ?: return
        // A country already among the favorites is removed by this press; otherwise it is added.
        val added = code !in current.favoriteCountries
        updateProfile { it.copy(favoriteCountries = if (added) it.favoriteCountries + code else it.favoriteCountries - code) }
        toast(if (added) "Country added to favorites: $name" else "Country removed from favorites: $name")
    }

    /** Same for a genre (all category keys of that genre). */
    fun toggleFavoriteCategory(keys: List<String>, name: String) {
        val current = profile ?: return
        // A genre counts as favorite only when all its keys are: if any key is missing the press
        // adds all keys, otherwise it removes them. With keys a and b and only a stored, the press
        // adds. An empty key list removes nothing but reports removal.
        val added = keys.any { it !in current.favoriteCategories }
        updateProfile { it.copy(favoriteCategories = if (added) it.favoriteCategories + keys else it.favoriteCategories - keys.toSet()) }
        toast(if (added) "Category added to favorites: $name" else "Category removed from favorites: $name")
    }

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
                    loadAccountLimits(listOf(provider), this@AppController)
                    accounts[provider.id]
                }.getOrNull()
                if (account != null && account.maxConnections != null) {
                    accounts[provider.id] = account
                    val line = "Account checked - ${account.maxConnections} connection${if (account.maxConnections == 1) "" else "s"} allowed"
                    sync = sync?.copy(accountNote = line)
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
            sync = SyncUi(source, accountNote = accountLine)
        }
        // Progress events move the sync overlay; a download stage opens it when none is shown.
        val onEvent: (LoadEvent) -> Unit = { event ->
            val current = sync ?: if (
                event.stage == LoadStage.DOWNLOADING_CATEGORIES ||
                event.stage == LoadStage.DOWNLOADING_CHANNELS
            ) {
                SyncUi(source, accountNote = accountLine)
            } else null
            if (current != null) {
                sync = current.copy(stage = event.stage, done = event.done, total = event.total)
            }
        }
        scope.launch {
            try {
                val (catalog, label) = withContext(Dispatchers.IO) {
                    loadCatalogResult(this@AppController, cfg, providers, policy, onEvent)
                }
                catalogState = CatalogState.Ready(catalog, label, System.currentTimeMillis())
                loadAccountLimits(providers)
                ensureVodIndex(VodKind.MOVIE)
                ensureVodIndex(VodKind.SERIES)
                // Show the summary, wait for the VOD indexes (at most 480 polls of 500 ms),
                // then close the overlay.
                val active = sync ?: return@launch
                sync = active.copy(
                    stage = LoadStage.DONE,
                    finished = true,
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
        app.catalog.epg(provider, ch, accounts[provider.id]?.timezone ?: "UTC")
    }

    // The members below cover the cloud sync
    // and login flows for Dropbox and Google Drive, the config updates they make,
    // the live stream URL and VOD provider lookups, and the observable UI state.

    val seasonCounts = mutableStateMapOf<String, Int>()

    var vodDetail: VodItem? by mutableStateOf(null)

    // The group a VOD tab opens on, remembered per kind.
    val vodGroupKey = mutableStateMapOf<VodKind, String>()

    // The category a VOD tab opens on, remembered per kind.
    val vodCategoryKey = mutableStateMapOf<VodKind, String>()

    var cloudUi by mutableStateOf<CloudUi?>(null)
        internal set
    var cloudMessage by mutableStateOf<String?>(null)
    private var loginJob: Job? = null

    /** Whether this build has a Google client id. */
    val cloudAvailable: Boolean get() = "YOUR_GOOGLE_CLIENT_ID".isNotBlank()
    val dropboxAvailable: Boolean get() = "YOUR_DROPBOX_APP_KEY".isNotBlank()
    val cloudName: String
        get() = if (config.sync?.cloud == "dropbox") "Dropbox" else "Google Drive"

    /** The playable URL for a channel: its direct URL if it has one, otherwise
     *  one built from its provider, or null when that provider is gone. */
    fun streamUrl(ch: SortedChannel): String? {
        // A direct URL wins even when its provider has been removed.
        if (ch.directUrl != null) return ch.directUrl
        val provider = config.providers.firstOrNull { it.id == ch.providerId } ?: return null
        return app.catalog.xtreamClient(provider).liveStreamUrl(ch.streamId, config.streamFormat.ext)
    }

    /** Which providers the VOD tabs read: every enabled Xtream provider when
     *  sources are combined, otherwise the default one if it is Xtream, else
     *  the first enabled Xtream provider. */
    fun vodProviders(): List<ProviderConfig> {
        val all = config.providers.filter { it.enabled && it.type == ProviderType.XTREAM }
        if (config.combineProviders) return all
        val chosen = config.defaultProvider
        if (chosen != null && chosen.type == ProviderType.XTREAM) return listOf(chosen)
        // This gives an empty list when no enabled Xtream provider exists.
        return all.take(1)
    }

    /**
     * By default the stored refresh token is used, while a new sign-in passes null.
     */
    private fun drive(token: String? = config.sync?.refreshToken) =
        GoogleDrive("YOUR_GOOGLE_CLIENT_ID", "YOUR_GOOGLE_CLIENT_SECRET", token)

    /** The store for the chosen cloud. */
    internal fun store(s: SyncSettings): CloudStore =
        if (s.cloud == "dropbox") Dropbox("YOUR_DROPBOX_APP_KEY", s.refreshToken)
        else drive(s.refreshToken)

    // --- Dropbox -----------------------------------------------------

    fun startDropboxLogin() {
        if (!dropboxAvailable) { cloudMessage = "Dropbox is not set up in this build."; return }
        cloudMessage = null
        val db = Dropbox("YOUR_DROPBOX_APP_KEY")
        val verifier = db.newVerifier()
        // The verifier is kept in the UI state because the returned code can only be exchanged
        // together with the verifier that built this link.
        cloudUi = CloudUi.DropboxCode(db.authorizeUrl(verifier), verifier)
    }

    fun submitDropboxCode(code: String, verifier: String) {
        scope.launch {
            try {
                cloudUi = CloudUi.Working
                // The token exchange is a network call, so it runs off the main thread.
                val token = withContext(Dispatchers.IO) {
                    dropboxRefreshCall(code, verifier)
                }
                // This replaces any earlier sync settings, so a passphrase set before is not kept.
                commit(config.copy(sync = SyncSettings(cloud = "dropbox", refreshToken = token)), false)
                cloudMessage = null
                askAboutLogins()
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                cloudMessage = friendly(e)
                // Show the same link and verifier again so the code can be retried.
                cloudUi = CloudUi.DropboxCode(Dropbox("YOUR_DROPBOX_APP_KEY").authorizeUrl(verifier), verifier)
            }
        }
    }

    /** Exchanges the code typed on this TV with the verifier of the showing link. */
    fun finishDropboxOnDevice(code: String) = submitDropboxCode(code, (cloudUi as CloudUi.DropboxCode).verifier)

    // --- Google Drive ------------------------------------------------

    /** Starts the Google device sign-in and polls until it completes, is
     *  denied or expires. */
    fun startCloudLogin() {
        if (!cloudAvailable) { cloudMessage = "Cloud sync is not set up in this build."; return }
        // Any earlier polling job is cancelled first so that two sign-ins never both commit
        // settings or set cloudUi.
        loginJob?.cancel()
        cloudMessage = null
        loginJob = scope.launch {
            try {
                val drive = drive(token = null)
                val login = withContext(Dispatchers.IO) { cloudLoginCall(drive) }
                cloudUi = CloudUi.SigningIn(login)
                // The server's poll interval in milliseconds, so 5 seconds becomes 5000 ms.
                var wait = (login.intervalSec * 1000L)
                while (true) {
                    delay(wait)
                    when (val step = withContext(Dispatchers.IO) { cloudLoginPollCall(drive, login) }) {
                        is LoginPoll.Done -> {
                            // Only the refresh token is set here and the other sync fields keep
                            // their defaults. cloudName shows Google Drive for any cloud value
                            // other than "dropbox".
                            commit(config.copy(sync = SyncSettings(refreshToken = step.refreshToken)), false)
                            askAboutLogins()
                            return@launch
                        }
                        // Each SlowDown adds five seconds to every later wait, so with a 5 s
                        // interval the wait becomes 10000 ms and stays there.
                        LoginPoll.SlowDown -> wait += 5000L
                        // Pending keeps polling at the current wait.
                        LoginPoll.Pending -> { }
                        LoginPoll.Denied -> { cloudMessage = "The sign-in was cancelled."; cloudUi = CloudUi.Idle; return@launch }
                        LoginPoll.Expired -> { cloudMessage = "The code ran out of time. Try again."; cloudUi = CloudUi.Idle; return@launch }
                    }
                }
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { cloudMessage = friendly(e); cloudUi = CloudUi.Idle }
        }
    }

    /** Stops a running sign-in. */
    fun cancelCloudLogin() {
        loginJob?.cancel()
        cloudUi = CloudUi.Idle
        // Drop the sync settings unless they were already decided.
        if (config.sync?.decided != true) commit(config.copy(sync = null), false)
    }

    /** Sets the sync passphrase, turns login sharing on and syncs right away. */
    fun setCloudPassphrase(pass: String) {
        // Without sync settings there is nothing to update, so the call does nothing.
        val s = config.sync ?: return
        commit(config.copy(sync = s.copy(passphrase = pass, logins = "yes")), false)
        cloudUi = CloudUi.Idle
        syncNow(userAsked = true)
    }

    // After sign-in, ask whether logins should be shared through the cloud.
    private fun askAboutLogins() {
        // With no providers there is nothing to share, so sharing is turned off.
        if (config.providers.isEmpty()) {
            val s = config.sync ?: return
            // The passphrase is cleared so that no login data is encrypted or shared.
            commit(config.copy(sync = s.copy(passphrase = "", logins = "no")), false)
            cloudUi = CloudUi.Idle
            syncNow(userAsked = true)
            return
        }
        cloudUi = CloudUi.AskLogins
    }

    private var syncJob: Job? = null
    private var sleepJob: Job? = null

    // ── Cloud sync ──

    fun chooseLoginSharing(share: Boolean, withPassphrase: Boolean = true) {
        val sync = config.sync ?: return
        if (share && !withPassphrase) {
            // Sharing without a passphrase clears any stored one and marks sharing as "auto".
            commit(config.copy(sync = sync.copy(passphrase = "", logins = "auto")), false)
            cloudUi = CloudUi.Idle
            syncNow(true)
            return
        }
        if (share) {
            cloudUi = CloudUi.NeedPassphrase
            return
        }
        commit(config.copy(sync = sync.copy(passphrase = "", logins = "no")), false)
        cloudUi = CloudUi.Idle
        syncNow(true)
    }

    fun stopSharingLogins() {
        val sync = config.sync ?: return
        commit(config.copy(sync = sync.copy(passphrase = "", logins = "no")), false)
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
        commit(config.copy(sync = sync.copy(auto = on)), false)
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

    internal val vodIndexJobs = hashSetOf<VodKind>()

    /** Opens the VOD tab of [kind] on group [key]. */
    fun selectVodGroup(kind: VodKind, key: String) { vodGroupKey[kind] = key }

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
        scope.launch { buildVodIndex(providers, this@AppController, kind) }
    }

    /** Load all categories for a tab across providers, dropping duplicates. */
    suspend fun loadVodCategories(kind: VodKind): List<VodCategory> = withContext(Dispatchers.IO) {
        // The default provider comes first, so when categories repeat (same lang, kind and
        // case-insensitive name), the default provider's copy is the one kept.
        vodProviders().sortedWith(DefaultFirstComparator<ProviderConfig>())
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

    fun toggleVodFavCat(kind: VodKind, cat: VodCategory) {
        val added = cat.key !in (profile ?: return).vodFavCats
        updateProfile(ToggleFavCatUpdate(cat))
        toast(if (added) "${kind.label} category added to favorites: ${cat.name}" else "${kind.label} category removed from favorites: ${cat.name}")
    }

    fun watch(targets: List<WatchTarget>, index: Int, startOver: Boolean = false) {
        if (checkLock()) return
        val t = targets.getOrNull(index) ?: return
        playback.stop()
        // A stored position is used only when it is resumable. Otherwise playback starts at 0.
        val resume = if (startOver) null
        else profile?.progressFor(t.key)?.takeIf { it.resumable }
        screen = Screen.Watch(targets, index, resume?.positionMs ?: 0L)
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
        screen = Screen.Pictures(items, index)
    }

    fun closePictures() {
        screen = Screen.Main
    }

    // ── Sleep timer ──

    /** Epoch-millis when the sleep timer fires, or 0 when off. */
    var sleepAtMs by mutableLongStateOf(0L)
        internal set

    fun setSleepTimer(minutes: Int) {
        sleepJob?.cancel()
        if (minutes <= 0) {
            sleepAtMs = 0L
            return
        }
        // Long arithmetic avoids Int overflow, e.g. 90 minutes gives 5,400,000 ms.
        sleepAtMs = System.currentTimeMillis() + minutes * 60_000L
        sleepJob = scope.launch { sleepTimerCall(this@AppController, minutes) }
    }

    // Whole minutes left on the sleep timer (at least 1), or null once its time has passed.
    
    fun sleepLeftText(nowMs: Long = System.currentTimeMillis()): String? = sleepAtMs.takeIf { it > nowMs }
        ?.let { ((it - nowMs) / 60_000L).coerceAtLeast(1L).let { m -> "$m min left" } }

    fun closeWatch() {
        playback.stop(); screen = Screen.Main
    }

    // Adds a disk folder as a source and makes sure a Profile exists. When
    // called from the local welcome screen, it drops the user straight into
    // that profile's media tab.
    fun addLocalSource(src: LocalSource) {
        commit(config.withLocalSource(src).let {
            // A "Me" profile is added only when the list is empty, so existing profiles are never
            // touched.
            if (it.profiles.isEmpty()) it.withProfile(Profile(newId("profile"), "Me")) else it
        })
        if (screen == Screen.LocalWelcome) {
            enterProfile(config.profiles.first()); tab = Tab.MEDIA
        }
    }
    fun removeLocalSource(id: String) { commit(config.withoutLocalSource(id)) }

    /**
     * An unknown id falls back to the id itself, so callers always get a displayable name.
     */
    fun providerName(id: String): String = config.providers.firstOrNull { it.id == id }?.name ?: id

    // ---- Cloud sync setup UI ---------------------------------------------
    sealed interface CloudUi {
        data object Idle : CloudUi
        data object Working : CloudUi
        data class SigningIn(val login: DeviceLogin) : CloudUi
        data class DropboxCode(val url: String, val verifier: String) : CloudUi
        data object NeedPassphrase : CloudUi
        data object AskLogins : CloudUi
    }
    companion object {
        // PinAttempts keys; profile ids ("profile-xxxxxxxx") are keys too, so these differ in form.
        private const val PARENT_KEY = "pin:parent"
        private const val ADULT_KEY = "pin:adult"
        // {prefix}-{first 8 chars of a random UUID}.
        fun newId(prefix: String) = prefix + "-" + UUID.randomUUID().toString().take(8)
        /**
         * Branches are tried in order, so each provider exception gets its own text even if it is
         * also an IOException; anything else falls to the generic message.
         */
        fun friendly(e: Throwable): String = when {
            e is AuthFailedException -> "The provider rejected the username or password."
            e is ProviderRejectedException -> "The provider answered with error ${e.httpCode} (login rejected or blocked). Selnovan will wait before trying again."
            // Integer division drops the remainder: 2500 ms reads as "2 seconds" and anything
            // under 1000 ms as "0 seconds".
            e is ProviderCoolingDownException -> "Waiting ${e.retryAfterMs / 1000} seconds after a rejection before asking the provider again."
            e is IOException -> "Cannot reach the provider. Check the address and your internet. (${e.message ?: "network error"})"
            else -> "Something went wrong: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    // Server access gate: an invite is needed, or access is blocked with a message.
    sealed interface ServerGate {
        data object NeedsInvite : ServerGate
        data class Blocked(val message: String) : ServerGate
    }

    // Update detection / outcome.
    sealed interface UpdateUi {
        data class Available(val manifest: UpdateManifest, val notes: List<ReleaseNotes>, val forced: Boolean) : UpdateUi
        data class Downloading(val manifest: UpdateManifest, val fraction: Float?) : UpdateUi
        data class Message(val text: String) : UpdateUi
    }

    // Build state of the VOD search index; building has a progress text plus
    // an optional fraction.
    sealed interface VodIndexState {
        data object Idle : VodIndexState
        data class Building(val text: String, val fraction: Float?) : VodIndexState
        data class Failed(val message: String) : VodIndexState
        data class Ready(val search: VodSearchIndex) : VodIndexState
    }

    init {
        applyRuntimeSettings(null)   // apply the stored runtime settings once at start
        startKidsTicker()
        startIdleTicker()   // the screensaver idle timer
        // First automatic sync for the signed-in account, 4 s after start.
        config.sync?.let { if (it.ready && it.auto) scope.launch { kotlinx.coroutines.delay(4000); syncNow(false) } }
        // Dev convenience: with no providers yet, import <app-external-dir>/providers.seed.json
        // if it exists and save the result.
        if (config.providers.isEmpty()) {
            // getExternalFilesDir can return null, for example when storage is unavailable. The
            // seed import is then skipped.
            app.getExternalFilesDir(null)?.let { dir ->
                File(dir, "providers.seed.json").takeIf { it.exists() }?.let { f ->
                    runCatching {
                        // If importSeed throws, config stays unchanged. If only save throws, the
                        // imported config stays in memory but isn't persisted.
                        config = ConfigStore.importSeed(config, f.readText())
                        app.store.save(config)
                    }
                }
            }
        }
    }
}

/* ======================= Cloud sync ============================ */

/** Sync profiles and providers with the cloud store; [userAsked] shows progress and toasts the outcome. */
internal suspend fun runSync(userAsked: Boolean, controller: AppController, s: SyncSettings) {
    with(controller) {
        if (userAsked) cloudUi = AppController.CloudUi.Working
        try {
            val before = config
            val store = store(s)
            // Snapshot the flag before syncing; it is cleared only after a sync that returns, so a
            // failed sync retries the clear next time.
            val clearLogins = clearLoginsNext
            val result: SyncResult = withContext(Dispatchers.IO) { syncNowCall(store, s, clearLogins, before) }
            if (clearLogins) clearLoginsNext = false
            if (result.status == SyncStatus.WRONG_PASSPHRASE) {
                cloudMessage = if (s.logins == "auto")
                    "Your other TV locks its IPTV logins with a passphrase. Enter it to share them."
                else
                    "That passphrase does not match the one used on your other TV."
                // The stored passphrase is cleared and logins set to "yes" before the user is
                // asked for it again.
                commit(config.copy(sync = s.copy(passphrase = "", logins = "yes")), false)
                cloudUi = AppController.CloudUi.NeedPassphrase
                return@with
            }
            // Only take the synced config if nothing changed locally while the sync ran.
            val base = if (config == before) result.config else config
            // Take sync settings from the current config, since they may have changed while the
            // sync ran.
            commit(base.copy(sync = (config.sync ?: s).copy(lastSyncMs = System.currentTimeMillis())), false)
            cloudMessage = null
            if (userAsked) {
                toast(
                    if (result.pulledProfiles + result.pushedProfiles + result.addedProviders == 0) "Already up to date"
                    else "Synced: " + result.pulledProfiles + " received, " + result.pushedProfiles + " sent"
                )
            }
            if (result.addedProviders > 0) {
                // Providers were added, so the loaded catalog drops to Idle before ensureCatalog
                // runs.
                catalogState = CatalogState.Idle
                ensureCatalog()
            }
            if (result.needLogin.isNotEmpty()) {
                cloudMessage = "Type your IPTV login on this TV for: " +
                    result.needLogin.joinToString(", ") + " (Settings > Sources)."
                toast(cloudMessage!!)
            }
            if (result.pulledProfiles > 0) {
                val current = profile
                if (current != null) {
                    // Swap in the pulled copy of the open profile, matched by id; if it is gone,
                    // the old one stays.
                    config.profiles.firstOrNull { it.id == current.id }?.let { profile = it }
                }
            }
        } catch (e: CancellationException) {
            // Rethrow so cancellation is not reported as a sync failure.
            throw e
        } catch (e: Exception) {
            cloudMessage = AppController.friendly(e)
            if (userAsked) toast(cloudMessage ?: "Sync failed")
        } finally {
            // Only Working is reset, so NeedPassphrase set above survives this block.
            if (cloudUi == AppController.CloudUi.Working) cloudUi = AppController.CloudUi.Idle
        }
    }
}

/* ======================= Provider login ======================== */

/** Check an Xtream login; on success remember its account info and connection limit. */
suspend fun AppController.testLogin(p: ProviderConfig): Result<AccountInfo?> = withContext(Dispatchers.IO) {
    try {
        // Other provider types succeed with null and make no network call.
        if (p.type == ProviderType.XTREAM) {
            val info = app.catalog.xtreamClient(p).accountInfo()
            accounts[p.id] = info
            app.guard.setLimit(p.id, info.maxConnections)
            Result.success(info)
        } else {
            Result.success(null)
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
