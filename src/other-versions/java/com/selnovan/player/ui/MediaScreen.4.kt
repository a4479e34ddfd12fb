package com.selnovan.player.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.selnovan.engine.Jellyfin
import com.selnovan.engine.LocalSource
import com.selnovan.player.AppController
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Top-level browser modes. Source-type tabs only appear inside [Source]. */
private enum class TopMode { Source, Online, Website, Players }

/** True for a directory under the SAF tree whose path carries OneDrive auth. */
private fun isHttpsAuthSource(item: ShareTreeItem): Boolean =
    item is ShareTreeItem.Dir && item.path.startsWith("/saf/tree") && hasOneDriveAuth(item.path)

/** True for any top-level mode other than [TopMode.Source], or for an item that
 * [comingSoon] flags. */
private fun isComingSoonMode(top: TopMode, item: ShareTreeItem?): Boolean =
    top != TopMode.Source || comingSoon(item)

/** sort+filter applied to a listing before render. */
private fun applySortFilter(
    entries: List<ShareTreeItem>,
    sortBy: String,
    sortAsc: Boolean,
    filterBy: String,
): List<ShareTreeItem> {
    val f = entries.filter { e ->
        when (filterBy) {
            "files" -> e is ShareTreeItem.Track
            "folders" -> e is ShareTreeItem.Dir
            else -> true
        }
    }
    val s = when (sortBy) {
        "date" -> f.sortedBy { if (it is ShareTreeItem.Track) it.modified else 0L }
        "size" -> f.sortedBy { if (it is ShareTreeItem.Track) it.size else 0L }
        else -> f.sortedBy { it.title.lowercase() }
    }
    // Reversing the sorted list also reverses the order of equal keys.
    return if (sortAsc) s else s.reversed()
}

// Featured role colors for the player controls and the now-playing accent.
private val FEATURE_PLAY = Color(0xFF53E07D)
private val FEATURE_PAUSE = Color(0xFFF5B544)
private val FEATURE_STOP = Color(0xFFFF6363)
private val FEATURE_SHUFFLE = Color(0xFF9F74FF)
private val FEATURE_SELECTED = Color(0xFF35D4F0)

/** Format a millisecond playback position as m:ss (or h:mm:ss) for the seek-bar labels. */
private fun formatTime(millis: Int): String {
    // Negative positions show as 0:00; 3,725,000 ms shows as 1:02:05.
    val s = (millis / 1000).coerceAtLeast(0)
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
}

/** Strip a label down to something fit for display. A full URL with a scheme is reduced
 * to its host, or to "http(s)" when it has no parseable host; a result that still holds
 * whitespace is cut at its first ':'. */
internal fun sanitizeLabel(label: String): String {
    val bare = label.trim().removeSuffix("/")
    if (bare.isBlank()) return bare
    val host = if (bare.matches(Regex("(?i)[a-z][a-z0-9+.-]*://.*"))) {
        // A malformed URI throws and a URI without a host yields null; both become "http(s)".
        runCatching { java.net.URI(bare).host }.getOrNull() ?: "http(s)"
    } else {
        bare
    }
    return if (host.any { it.isWhitespace() }) host.substringBefore(':') else host
}

/** Builds a [LocalSource] from the share form's fields and saves it in the background. */
private fun submitShareForm(
    isSmb: Boolean,
    driver: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    address: MutableState<String>,
    shareField: MutableState<String>,
    user: MutableState<String>,
    name: MutableState<String>,
    password: MutableState<String>,
    controller: AppController,
    onDone: () -> Unit,
) {
    busy.value = true
    error.value = null
    val bare = address.value.removePrefix("smb://").trimEnd('/')
    // An SMB address may carry its port as host:port/share
    val port = if (isSmb && bare.contains(':')) {
        // A port that isn't a number becomes 0, the same as when none is given; "nas:445/music"
        // gives 445.
        bare.substringAfter(':').substringBefore('/').toIntOrNull() ?: 0
    } else {
        0
    }
    val host = when {
        // Port and share are dropped, so "nas:445/music" gives host "nas".
        isSmb -> bare.substringBefore('/').substringBefore(':')
        driver == "jellyfin" -> runCatching { Jellyfin.normalize(address.value) }.getOrElse { address.value }
        else -> address.value
    }
    val share = if (isSmb) {
        // A typed share wins; otherwise the first path segment is used, so "nas/music/a" gives
        // "music", and "nas" alone gives "".
        shareField.value.ifBlank { bare.substringAfter('/', "").substringBefore('/') }
    } else {
        ""
    }
    // The id hashes driver, host, share and user only, so saving the same server again gives the
    // same id whatever the password, port or label.
    val id = "net-" + Integer.toHexString((driver + host + share + user.value).hashCode())
    val label = name.value.ifBlank {
        when {
            driver == "jellyfin" -> hostOf(host)
            isSmb -> host + if (share.isNotBlank()) "/$share" else ""
            else -> runCatching { URI(address.value).host }.getOrNull() ?: address.value
        }
    }
    val source = LocalSource(
        id = id,
        name = label,
        driver = driver,
        host = host,
        port = port,
        share = share,
        user = user.value.trim(),
        password = password.value,
    )
    scope.launch {
        try {
            controller.addSource(source)
            name.value = ""
            onDone()
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            // Runs on both success and failure so the form is never left busy; the name is cleared
            // only after a successful save.
            busy.value = false
        }
    }
}
