package com.selnovan.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selnovan.engine.CloudStore
import com.selnovan.engine.Dropbox
import com.selnovan.engine.GoogleDrive
import com.selnovan.engine.LoginPoll
import com.selnovan.engine.ProviderConfig
import com.selnovan.engine.ProviderType
import com.selnovan.engine.SortedChannel
import com.selnovan.engine.SyncSettings
import com.selnovan.engine.VodItem
import com.selnovan.engine.VodKind
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file is one excerpt of the AppController class. It covers the cloud sync
// and login flows for Dropbox and Google Drive, the config updates they make,
// the live stream URL and VOD provider lookups, and the observable UI state.
// Members declared in other parts that this part uses:
// val config: AppConfig
// internal fun commit(newConfigIn: AppConfig, stamp: Boolean)
// fun syncNow(userAsked: Boolean)
// interface CloudUi
// companion object Companion
class AppController(internal val app: SelnovanApp, private val scope: CoroutineScope) {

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
                    Dropbox("YOUR_DROPBOX_APP_KEY").refresh(code, verifier)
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
                val login = withContext(Dispatchers.IO) { drive.requestDeviceLogin() }
                cloudUi = CloudUi.SigningIn(login)
                // The server's poll interval in milliseconds, so 5 seconds becomes 5000 ms.
                var wait = (login.intervalSec * 1000L)
                while (true) {
                    delay(wait)
                    when (val step = withContext(Dispatchers.IO) { drive.pollLogin(login.deviceCode) }) {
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
        commit(config.copy(sync = s.copy(passphrase = pass, loginSharing = "yes")), false)
        cloudUi = CloudUi.Idle
        syncNow(userAsked = true)
    }

    // After sign-in, ask whether logins should be shared through the cloud.
    private fun askAboutLogins() {
        // With no providers there is nothing to share, so sharing is turned off.
        if (config.providers.isEmpty()) {
            val s = config.sync ?: return
            // The passphrase is cleared so that no login data is encrypted or shared.
            commit(config.copy(sync = s.copy(passphrase = "", loginSharing = "no")), false)
            cloudUi = CloudUi.Idle
            syncNow(userAsked = true)
            return
        }
        cloudUi = CloudUi.AskLogins
    }

}
