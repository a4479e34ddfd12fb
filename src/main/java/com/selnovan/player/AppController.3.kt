package com.selnovan.player

import android.content.pm.PackageInfo
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selnovan.engine.AppConfig
import com.selnovan.engine.KidsPolicy
import com.selnovan.engine.LockReason
import com.selnovan.engine.NetAuth
import com.selnovan.engine.Profile
import com.selnovan.engine.RegisterResult
import com.selnovan.engine.RegistryStatus
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppController(
    private val app: SelnovanApp,
    private val scope: CoroutineScope,
    private val playback: PlaybackManager,
    val serverUrl: String,
) {
    /* ---- idle / kids tickers ------------------------------------------------ */

    // Set while the screensaver pictures are being loaded off the main thread.
    private var screensaverLoading = false

    // Time of the last user input; drives the screensaver idle check.
    @Volatile
    private var lastInputMs = System.currentTimeMillis()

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
                    val pictures = withContext(Dispatchers.IO) { loadScreensaverPictures() }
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
        app.catalog.setMaxAgeMs(
            if (config.refreshHours <= 0) Long.MAX_VALUE / 4 else config.refreshHours * 3_600_000L,
        )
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
            val status = withContext(Dispatchers.IO) { loadRegistryStatus() }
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
                when (val result = withContext(Dispatchers.IO) { registerOnServer(code) }) {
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

}
