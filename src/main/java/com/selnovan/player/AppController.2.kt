package com.selnovan.player

import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.selnovan.engine.AccountInfo
import com.selnovan.engine.AmbientPicture
import com.selnovan.engine.AppConfig
import com.selnovan.engine.CatalogService
import com.selnovan.engine.ConfigStore
import com.selnovan.engine.ConnectionGuard
import com.selnovan.engine.KidsPreset
import com.selnovan.engine.Parents
import com.selnovan.engine.PinAttempts
import com.selnovan.engine.Profile
import com.selnovan.engine.ProfileKind
import com.selnovan.engine.ProviderConfig
import com.selnovan.engine.SyncSettings
import com.selnovan.engine.VodKind
import java.io.File
import java.time.ZoneId
import java.util.HashMap
import java.util.HashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AppController(
    internal val app: SelnovanApp,
) {
    /**
     * SupervisorJob keeps one failed child job from cancelling the scope's other jobs.
     * Main.immediate runs launched code at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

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
     * A plain HashMap, not snapshot state, so changes to it don't trigger recomposition.
     */
    internal val accounts = HashMap<String, AccountInfo>()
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
            kind = ProfileKind.KIDS, preset = preset,
            dailyLimitMin = dailyLimitMin, quietFromMin = quietFromMin, quietToMin = quietToMin,
        )
        commit(config.withProfile(profile))
        // Looks the profile up again in the committed config. This throws NoSuchElementException
        // if withProfile didn't keep a profile with this id.
        return config.profiles.first { it.id == profile.id }
    }

    /** Parent/Kids: edit a kids profile's content preset + limits (never the kind or the PIN). */
    fun updateKids(id: String, preset: KidsPreset, dailyLimitMin: Int?, quietFromMin: Int?, quietToMin: Int?) {
        editProfile(id) { it.copy(preset = preset, dailyLimitMin = dailyLimitMin, quietFromMin = quietFromMin, quietToMin = quietToMin) }
    }

    /** The current screensaver pictures; null when the screensaver is off. */
    var screensaver: List<AmbientPicture>? by mutableStateOf(null); private set
    private var screensaverLoading = false
    /** Last user interaction (via [noteInput]), epoch ms — read by the idle ticker.
     *  Initialised to now so a fresh session doesn't start out idle. */
    @Volatile private var lastInputMs = System.currentTimeMillis()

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
}
