package com.selnovan.player.ui

import androidx.compose.runtime.MutableState
import com.selnovan.engine.Jellyfin
import com.selnovan.engine.LocalSource
import com.selnovan.player.AppController
import java.net.URI

private fun readText(state: MutableState<String?>): String? = state.value
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readSources(state: MutableState<Triple<String, String, List<Pair<String, () -> Unit>>>>) =
    state.value

/**
 * The text state is cleared only after the controller has removed the source.
 */
private fun removeSource(controller: AppController, source: LocalSource, state: MutableState<String?>) {
    controller.removeLocalSource(source.id)
    writeText(state, null)
}

// Falls back to the raw string when it has no parsable host.
private fun hostOf(url: String): String =
    runCatching { URI(url).host }.getOrNull() ?: url

/**
 * Unknown kinds fall back to the host of descriptionUrl. SMB shows the raw host unparsed, adding
 * "/share" only when the share is not blank.
 */
private fun describe(s: LocalSource): String = when (s.kind) {
    "jellyfin" -> "Jellyfin / Emby  -  " + hostOf(Jellyfin.normalize(s.host))
    "webdav" -> "WebDAV  -  " + hostOf(s.host)
    "smb" -> "Windows / NAS share  -  " + s.host + if (s.share.isNotBlank()) "/" + s.share else ""
    "plex" -> "Plex  -  " + hostOf(s.host)
    else -> hostOf(s.descriptionUrl)
}
