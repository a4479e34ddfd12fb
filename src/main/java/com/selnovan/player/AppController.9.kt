package com.selnovan.player

import com.selnovan.engine.AppConfig
import com.selnovan.engine.AuthFailedException
import com.selnovan.engine.DeviceLogin
import com.selnovan.engine.LocalSource
import com.selnovan.engine.Profile
import com.selnovan.engine.ProviderCoolingDownException
import com.selnovan.engine.ProviderRejectedException
import com.selnovan.engine.ReleaseNotes
import com.selnovan.engine.UpdateManifest
import com.selnovan.engine.VodSearchIndex
import java.io.IOException
import java.util.UUID

class AppController(private val playback: PlaybackManager) {

    // Whole minutes left on the sleep timer (at least 1), or null once its time has passed.
    
    fun sleepLeftText(nowMs: Long = System.currentTimeMillis()): String? = sleepAtMs?.takeIf { it > nowMs }
        ?.let { ((it - nowMs) / 60_000L).coerceAtLeast(1L).let { m -> "$m min left" } }

    fun closeWatch() {
        playback.stop(); setScreen(Screen.Main)
    }

    // Adds a disk folder as a source and makes sure a Profile exists. When
    // called from the local welcome screen, it drops the user straight into
    // that profile's media tab.
    fun addLocalSource(src: LocalSource) {
        commit(config.withLocalSource(src).copy(localEnabled = true).let {
            // A "Me" profile is added only when the list is empty, so existing profiles are never
            // touched.
            if (it.profiles.isEmpty()) it.withProfile(Profile(newId("profile"), "Me")) else it
        })
        if (screen == Screen.LocalWelcome) {
            enterProfile(config.profiles.first()); setTab(Tab.MEDIA)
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
        data class Available(val m: UpdateManifest, val notes: List<ReleaseNotes>, val forced: Boolean) : UpdateUi
        data class Downloading(val m: UpdateManifest, val fraction: Float?) : UpdateUi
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
}
