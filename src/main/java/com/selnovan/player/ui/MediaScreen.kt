/*
 * Lets a user add home-network media sources and browse their folders. MediaScreen splits the
 * screen into a sidebar of the configured LocalSource entries and a pane that shows either
 * FolderBrowser for the selected source or AddDevicePanel. AddDevicePanel switches between a menu
 * and one flow per kind: the SMB finder and form, the WebDAV and Jellyfin forms, UPnP discovery
 * and Plex code pairing. Each flow ends by handing the new LocalSource to onAdded, which in
 * MediaScreen selects it. FolderBrowser keeps a stack of (id, label) pairs and lists the folder on
 * top whenever that stack changes. Each entry then either pushes a folder or starts playback or a
 * picture viewer through AppController.
 */
package com.selnovan.player.ui

import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnovan.engine.FoundHost
import com.selnovan.engine.Jellyfin
import com.selnovan.engine.LocalEntry
import com.selnovan.engine.LocalKind
import com.selnovan.engine.LocalListing
import com.selnovan.engine.LocalSource
import com.selnovan.engine.PlexPin
import com.selnovan.engine.PlexServer
import com.selnovan.engine.Profile
import com.selnovan.engine.SmbFinder
import com.selnovan.engine.Upnp
import com.selnovan.player.AppController
import com.selnovan.player.PictureItem
import com.selnovan.player.WatchTarget
import com.selnovan.player.formatTime
import java.io.IOException
import java.net.URI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * "My Media" — the files on your home network. Layout: a sidebar of your added
 * devices + "Add a device", and the main pane shows the selected device's folders,
 * or the add form.
 */
@Composable
fun MediaScreen(ctrl: AppController) {
    // A missing profile renders nothing at all. Kids profiles get only a note and never see the
    // sources or the add form.
    val p = ctrl.profile ?: return
    if (p.isKids) { Note("Files on the home network are not available on a kids profile."); return }
    // Read fresh on each recomposition; nothing here caches the list.
    val sources: List<LocalSource> = ctrl.config.localSources
    // adding forces the add form even when sources exist. selectedId is the id picked in the
    // sidebar, or null to fall back to the default choice.
    var adding by remember { mutableStateOf(false) }
    var selectedId by remember { mutableStateOf<String?>(null) }
    // State of the long-press menu: title, subtitle and the labelled actions. Null means no menu
    // is shown.
    var menu by remember { mutableStateOf<Triple<String, String, List<Pair<String, () -> Unit>>>?>(null) }
    // Attached only to the first source row; nothing in this function requests focus with it.
    val firstItem = remember { FocusRequester() }
    // Keyed on emptiness, so it runs again when the last source is removed and opens the add form
    // then. It never sets adding back to false.
    LaunchedEffect(sources.isEmpty()) { if (sources.isEmpty()) adding = true }

    // The clicked source wins if it still exists; otherwise the first source is used, unless the
    // add form is open. With sources A and B, selectedId null and adding false, this gives A;
    // after A is removed, selectedId is null again and B is shown.
    val selected = sources.firstOrNull { it.id == selectedId } ?: if (!adding) sources.firstOrNull() else null

    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // ── Sidebar ────────────────────────────────────────────────────────
        Column(Modifier.width(280.dp).fillMaxHeight().background(sidePanel).padding(top = 12.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("MY MEDIA", color = textDim, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.4.sp,
                modifier = Modifier.padding(start = 16.dp, bottom = 8.dp))
            // Each row selects its source and closes the add form. A long press opens the menu,
            // whose only action removes the device and clears the selection.
            sources.forEachIndexed { i, src ->
                SettingRow(src.name,
                    if (i == 0) Modifier.focusRequester(firstItem) else Modifier,
                    describe(src),
                    onClick = { selectedId = src.id; adding = false },
                    onLongClick = { menu = Triple(src.name, describe(src), listOf("Remove this device" to { removeDevice(ctrl, src) { selectedId = null } })) })
            }
            // Clearing selectedId means that once the form is left, the first source is shown
            // again by default.
            SettingRow("Add a device", subtitle = "NAS, PC or phone", onClick = { adding = true; selectedId = null })
        }

        // ── Main pane ─────────────────────────────────────────────────────────────
        Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
            // The add form shows whenever adding is set or no source resolves.
            if (selected != null && !adding) FolderBrowser(ctrl, selected)
            else AddDevicePanel(ctrl, {
                // If the new id is not yet among sources, selected falls back to the first source,
                // because adding is now false.
                selectedId = it.id; adding = false
            })
        }
    }

    // Dismissing clears the menu state, so the menu disappears on the next composition.
    menu?.let { (t, s, items) -> ActionMenu(t, s, items) { menu = null } }
}

/**
 * [onRemoved] runs only after the controller has removed the source.
 */
private fun removeDevice(controller: AppController, source: LocalSource, onRemoved: () -> Unit) {
    // Removal comes first, so when the callback clears the selection, MediaScreen's fallback picks
    // from the remaining sources.
    controller.removeLocalSource(source.id)
    onRemoved()
}

// Falls back to the raw string when it has no parsable host.
private fun hostOf(url: String): String =
    runCatching { URI(url).host }.getOrNull() ?: url

/**
 * Subtitle for a sidebar row, chosen by kind. An SMB source with host nas and share music gives
 * "Windows / NAS share  -  nas/music", and with a blank share just "nas". Any other kind shows the
 * host of its description URL.
 */
private fun describe(s: LocalSource): String = when (s.kind) {
    "jellyfin" -> "Jellyfin / Emby  -  " + hostOf(Jellyfin.normalize(s.host))
    "webdav" -> "WebDAV  -  " + hostOf(s.host)
    "smb" -> "Windows / NAS share  -  " + s.host + if (s.share.isNotBlank()) "/" + s.share else ""
    "plex" -> "Plex  -  " + hostOf(s.host)
    else -> hostOf(s.descriptionUrl)
}

/**
 * Shows the list of network source types and the form for the chosen one.
 * [onFormOpen] is told whether a source form or finder is currently open.
 */
@Composable
fun AddDevicePanel(ctrl: AppController, onAdded: (LocalSource) -> Unit, onFormOpen: (Boolean) -> Unit = {}) {
    // Null is the menu of source types. The other values name the open flow: "smbfind", "smb",
    // "webdav", "jellyfin", "plex" or "upnp".
    var mode by remember { mutableStateOf<String?>(null) }
    // Carries an address picked in the SMB finder into the SMB form; it is cleared when that form
    // is opened directly from the menu.
    var query by remember { mutableStateOf("") }
    // Enabled only inside a flow, so Back returns to the menu there and keeps its usual meaning on
    // the menu itself.
    BackHandler(enabled = mode != null) {
        mode = null
    }
    LaunchedEffect(mode) {
        // "smbfind" is absent from this list, so while the SMB finder is open false is reported,
        // just as for the menu.
        onFormOpen(mode in listOf("smb", "webdav", "upnp", "jellyfin", "plex"))
    }
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 30.dp, vertical = 14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Play videos and music from your home network", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
        Text(
            text = "Only devices inside your home network can be added. Nothing is opened to the internet, and no router setting is touched.",
            color = textDim,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            modifier = Modifier.padding(top = 6.dp, bottom = 10.dp)
        )
        when (mode) {
            null -> {
                SettingRow("Find Windows PCs and NAS on my network", subtitle = "Looks for computers that share files and lists them") {
                    mode = "smbfind"
                }
                SettingRow("Windows PC or NAS shared folder", subtitle = "SMB: type its address, username and password yourself") {
                    query = ""
                    mode = "smb"
                }
                SettingRow("NAS with WebDAV", subtitle = "Synology, QNAP, Asustor, Nextcloud... if WebDAV is switched on") {
                    mode = "webdav"
                }
                SettingRow("Jellyfin or Emby server", subtitle = "Your own movie and music library with posters. Needs a server you set up at home.") {
                    mode = "jellyfin"
                }
                SettingRow("Plex", subtitle = "Sign in with a short code at plex.tv/link (no password on the TV). Needs your own Plex server at home.") {
                    mode = "plex"
                }
                SettingRow("Media server (UPnP / DLNA)", subtitle = "Plex, Jellyfin, Windows media sharing, phone apps: found automatically") {
                    mode = "upnp"
                }
                Text(
                    text = "Synology QuickConnect, myQNAPcloud and similar services work through the maker's servers over the internet, so they cannot be used here. Use the NAS's address on your home network instead.",
                    color = textDim,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                    modifier = Modifier.padding(top = 12.dp)
                )
            }
            "upnp" -> {
                UpnpFinder(ctrl, onAdded)
            }
            "plex" -> {
                PlexPairing(ctrl, onAdded) { mode = null }
            }
            "smbfind" -> {
                // A pick switches to the SMB form prefilled with the host's address; "Type the
                // address myself" passes an empty string.
                SmbFinderPanel { picked ->
                    query = picked
                    mode = "smb"
                }
            }
            else -> {
                // Of the values set above, only "smb", "webdav" and "jellyfin" reach this branch,
                // so mode is non-null here. ShareForm is composed fresh on entry, so query becomes
                // its starting address; it treats any kind other than smb and jellyfin as WebDAV.
                ShareForm(ctrl, mode!!, onAdded, { mode = null }, query)
            }
        }
    }
}

// Form for adding a network source (SMB share, Jellyfin/Emby server or WebDAV folder):
// collects the address and credentials, then tests the connection and adds the source.
@Composable
private fun ShareForm(
    ctrl: AppController,
    kind: String,
    onAdded: (LocalSource) -> Unit,
    onBack: () -> Unit,
    initialAddress: String = "",
) {
    // The scope belongs to this form, so a test still running is cancelled if the form leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // name, checking and err are kept as MutableState objects as well as delegated vars, because
    // addSharedSource is handed the objects themselves.
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    var address by remember { mutableStateOf(initialAddress) }   // host such as 192.168.1.9; for WebDAV it is the folder URL.
    var share by remember { mutableStateOf("") }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    val checkingState = remember { mutableStateOf(false) }
    var checking by checkingState
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState
    // Any kind that is neither smb nor jellyfin gets the WebDAV title and hints below.
    val isSmb = kind == "smb"
    Text(
        when {
            isSmb -> "Windows PC or NAS (SMB)"
            kind == "jellyfin" -> "Jellyfin or Emby server"
            else -> "NAS with WebDAV"
        },
        color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black,
    )
    if (kind == "jellyfin") {
        Text(
            "Jellyfin and Emby are free programs you install on a PC or NAS at home. " +
                "Type that computer's address (like 192.168.1.9:8096) and the username and password you made inside Jellyfin or Emby.",
            modifier = Modifier.padding(vertical = 4.dp), color = textDim, fontSize = 12.sp, lineHeight = 16.sp,
        )
    }
    Spacer(Modifier.height(4.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(modifier = Modifier.width(430.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            val addressHint = when {
                isSmb -> "Address: PC name or IP, e.g. 192.168.1.20"
                kind == "jellyfin" -> "Server address, e.g. 192.168.1.9:8096"
                else -> "Address, e.g. http://192.168.1.9:5005/video"
            }
            // Whitespace is trimmed on every keystroke, so the stored address never has leading or
            // trailing spaces.
            TextInput(addressHint, address, { address = it.trim() })
            // SMB uses this slot for the share and moves the name field to its own row below; the
            // other kinds put the name here.
            if (isSmb) TextInput("Shared folder (optional)", share, { share = it.trim() })
            else TextInput("Name (optional)", name, { name = it })
        }
        Column(modifier = Modifier.width(430.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            TextInput(
                if (kind == "jellyfin") "Username" else "Username (empty = guest)", user,
                { user = it },
            )
            // The password is stored exactly as typed, unlike the username, which is trimmed when
            // the source is built.
            TextInput("Password", pass, { pass = it }, password = true, imeAction = ImeAction.Done)
        }
    }
    if (isSmb) Row(modifier = Modifier.width(430.dp), horizontalArrangement = Arrangement.Start) {
        TextInput("Name (optional)", name, { name = it })
    }
    err?.let { Text(it, modifier = Modifier.padding(top = 8.dp), color = danger, fontSize = 13.sp) }
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The button is disabled while a check runs, so a second press cannot start a parallel
        // check.
        FocusButton(
            if (checking) "Checking..." else "Test and add",
            enabled = address.isNotBlank() && !checking,
        ) {
            // Set before launching, so the label switches to "Checking..." and any old error
            // clears at once.
            checking = true; err = null
            scope.launch {
                val bare = address.removePrefix("smb://").trimEnd('/')
                // An SMB address may carry its port as host:port/share; "nas:445/music" gives 445.
                val port = if (isSmb && bare.contains(':')) bare.substringAfter(':').substringBefore('/').toIntOrNull() ?: 0 else 0
                val host = when {
                    // From "nas:445/music" the host is "nas". Jellyfin addresses are normalized,
                    // with the raw text kept if that throws, and WebDAV keeps the whole URL as its
                    // host.
                    isSmb -> bare.substringBefore('/').substringBefore(':')
                    kind == "jellyfin" -> runCatching { Jellyfin.normalize(address) }.getOrElse { address }
                    else -> address
                }
                // A typed share wins; otherwise the first path segment of the address is used.
                val shareName = if (isSmb) share.ifBlank { bare.substringAfter('/', "").substringBefore('/') } else ""
                // The same server and login saved again gives the same id.
                val id = "net-" + Integer.toHexString((kind + host + shareName + user).hashCode())
                // Fallback labels: Jellyfin shows the host of the normalized URL, SMB shows
                // "nas/music", and WebDAV shows the URL's host or the raw address.
                val label = name.ifBlank {
                    when {
                        kind == "jellyfin" -> hostOf(host)
                        isSmb -> host + if (shareName.isNotBlank()) "/$shareName" else ""
                        else -> runCatching { URI(address).host }.getOrNull() ?: address
                    }
                }
                // port stays 0 when none was typed or the text after the colon is not a number.
                val source = LocalSource(id = id, name = label, kind = kind, host = host, port = port,
                    share = shareName, username = user.trim(), password = pass)
                // The check runs off the main thread; only a source that answers is saved and handed to onAdded.
                addSharedSource(kind, source, ctrl, onAdded, checkingState, nameState, errState)
            }
        }
        // Back returns AddDevicePanel to its menu, which also removes this form and its scope.
        FocusButton("Back") { onBack() }
    }
}

/**
 * Finds a device on the network to add as a source.
 *
 * One button: look for devices, show what was found, press one to add it. Below it,
 * the manual path: type the address. Both end at [onAdded].
 */
@Composable
private fun UpnpFinder(controller: AppController, onAdded: (LocalSource) -> Unit) {
    // Both the scan and the manual check run in this scope and stop if the finder leaves the
    // composition.
    val scope = rememberCoroutineScope()

    // Scanning.
    var looking by remember { mutableStateOf(false) }
    var found by remember { mutableStateOf(emptyList<LocalSource>()) }
    // One status line serves both the scan and the manual add, and each action clears it before
    // starting.
    var status by remember { mutableStateOf<String?>(null) }

    // Manual.
    var address by remember { mutableStateOf("") }
    var adding by remember { mutableStateOf(false) }

    // A device already in the app (by the URL it was bound to) is not offered back.
    val knownUrls = controller.config.localSources.map { it.controlUrl }.toSet()

    // The button is disabled while looking, so only one scan runs at a time from here.
    FocusButton(
        label = if (looking) "Looking..." else "Look for devices on my network",
        enabled = !looking,
        onClick = {
            looking = true
            status = null
            scope.launch {
                // Each scan replaces the previous list instead of merging with it.
                val result = withContext(Dispatchers.IO) { discoverUpnp() }
                found = result
                looking = false
                if (result.isEmpty()) {
                    status = "Nothing found. Type its address below, or check the TV " +
                        "and this device are on the same network."
                }
            }
        },
    )

    // Filtered on each composition, so a device added from this list drops out once the config
    // holds its control URL.
    for (source in found.filterNot { it.controlUrl in knownUrls }) {
        SettingRow(
            title = source.name,
            subtitle = "${hostOf(source.descriptionUrl)}   -   press OK to add",
            onClick = {
                controller.addLocalSource(source)
                onAdded(source)
            },
        )
    }

    status?.let { Text(it, color = textDim, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp)) }

    Spacer(Modifier.height(14.dp))
    Text("Or type its address", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)

    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Bottom,
        modifier = Modifier.padding(top = 4.dp),
    ) {
        TextInput(
            "For example 192.168.1.20:8200",
            address,
            { address = it },
            Modifier.width(380.dp),
            imeAction = ImeAction.Done,
        )

        // Disabled for a blank address and while a check is running.
        FocusButton(
            label = if (adding) "Checking..." else "Add",
            enabled = address.isNotBlank() && !adding,
            onClick = {
                adding = true
                status = null
                scope.launch {
                    try {
                        // The lookup runs on the IO dispatcher, and the source is added and passed
                        // on only when it returns without throwing.
                        val source = withContext(Dispatchers.IO) { Upnp.describeByAddress(address.trim()) }
                        controller.addLocalSource(source)
                        onAdded(source)
                    } catch (error: Exception) {
                        // An IOException's own message is shown as is. If that message is null,
                        // status stays null and no line is shown.
                        status = if (error is IOException) {
                            error.message
                        } else {
                            val host = address.substringBefore(":").ifBlank { "That device" }
                            "$host isn't reachable on this network."
                        }
                    } finally {
                        // Runs after success and failure alike, so the button always becomes
                        // usable again.
                        adding = false
                    }
                }
            },
        )
    }
}

@Composable
private fun SmbFinderPanel(onPick: (String) -> Unit) {
    // Scans the local network and lists anything that answers file-sharing.
    // Picking a host passes its address to onPick.
    val scope = rememberCoroutineScope()
    // Null until the first scan finishes. An empty list means a scan finished and found nothing.
    val hosts = remember { mutableStateOf<List<FoundHost>?>(null) }
    // Starts true so the waiting text shows on the very first frame, before the effect has run.
    val scanning = remember { mutableStateOf(true) }

    // Launch the scan as a side-effect of entering the composition, keyed on Unit
    // so it runs once when the panel opens.
    LaunchedEffect(Unit) {
        scanning.value = true
        hosts.value = withContext(Dispatchers.IO) {
            // A failing scan counts as finding nothing, so the user sees the "Nothing answered"
            // advice rather than an error.
            runCatching { SmbFinder.find() }.getOrDefault(emptyList())
        }
        scanning.value = false
    }

    Text(
        "Computers and NAS boxes that share files",
        color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black,
    )
    Spacer(Modifier.height(6.dp))

    if (scanning.value) {
        Text("Looking on your network...", color = textDim, fontSize = 13.sp)
    }

    val found = hosts.value
    // While a scan runs, the previous result and the buttons are hidden, so "Look again" cannot be
    // pressed twice.
    if (!scanning.value && found != null) {
        if (found.isEmpty()) {
            Text(
                "Nothing answered. Check that the PC is on, that file sharing is " +
                    "switched on, and that this TV is on the same Wi-Fi / network. " +
                    "You can also type the address yourself.",
                color = textDim, fontSize = 13.sp, lineHeight = 18.sp,
            )
        }
        for (h in found) {
            // When a host's name equals its address, the address is not repeated in the subtitle.
            SettingRow(
                title = h.name,
                subtitle = if (h.name == h.address) "File sharing is on"
                    else "${h.address}   -   press OK to use",
                onClick = { onPick(h.address) },
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Repeats the first scan's steps, but in the panel's coroutine scope rather than in
            // the effect.
            FocusButton("Look again", onClick = {
                scope.launch {
                    scanning.value = true
                    hosts.value = withContext(Dispatchers.IO) {
                        runCatching { SmbFinder.find() }.getOrDefault(emptyList())
                    }
                    scanning.value = false
                }
            })
            // An empty pick opens the SMB form with no address filled in.
            FocusButton("Type the address myself", onClick = { onPick("") })
        }
    }
}

// The Plex pairing screen: asks Plex for a short code, polls until the code is approved,
// then lists the servers to add.
@Composable
private fun PlexPairing(
    controller: AppController,
    onAdded: (LocalSource) -> Unit,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    // Remembered for the life of this screen, so every request of one pairing carries the same
    // client id. If ANDROID_ID is null, "tv" is used instead.
    val clientId = remember {
        "selnovan-" + (Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "tv")
    }
    val pin = remember { mutableStateOf<PlexPin?>(null) }
    val servers = remember { mutableStateOf<List<PlexServer>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Kept after sign-in so that the server picked later is saved with it.
    val token = remember { mutableStateOf("") }
    // Bumping this counter restarts the effect below, which cancels the old code's polling and
    // asks for a new code.
    val attempt = remember { androidx.compose.runtime.mutableIntStateOf(0) }

    LaunchedEffect(attempt.intValue) {
        // Clearing servers puts the screen back in the code view for the new attempt.
        error.value = null
        servers.value = null
        try {
            val newPin = withContext(Dispatchers.IO) { requestPlexPin(clientId) }
            pin.value = newPin
            // Poll until approved or the code expires (about 5 minutes).
            var waited = 0
            var got: String? = null
            // The first poll comes 3 seconds after the code arrives. waited grows by 3 per poll,
            // so the expiry message appears at the 100th unanswered poll, about 300 seconds plus
            // request time.
            delay(3000)
            while (got == null) {
                waited += 3
                got = withContext(Dispatchers.IO) { pollPlexToken(newPin, clientId) }
                if (got == null) {
                    if (waited >= 300) {
                        error.value = "The code expired. Press Get a new code."
                        return@LaunchedEffect
                    }
                    delay(3000)
                }
            }
            token.value = got
            // An empty server list is reported as an error and leaves the code view in place.
            val found = withContext(Dispatchers.IO) { fetchPlexServers(got, clientId) }
            if (found.isEmpty()) {
                error.value = "Signed in, but no Plex server was found on your home network. Check that the server is on and the same network as this TV."
            } else {
                servers.value = found
            }
        } catch (e: CancellationException) {
            // Rethrown so that a cancelled attempt, for example after "Get a new code", exits
            // quietly instead of writing an error.
            throw e
        } catch (e: Exception) {
            // Any other failure shows its own message, or a general one when the message is null.
            error.value = e.message ?: "Could not reach Plex."
        }
    }

    Text("Plex", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black)
    val found = servers.value
    // The code view stays up until servers arrive, including after an error.
    if (found == null) {
        Text(
            text = "On a phone or computer, open  plex.tv/link  and type this code:",
            color = TextDim, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp),
        )
        // "..." shows while the code is being requested, or after "Get a new code" has cleared it.
        Text(
            text = pin.value?.code ?: "...",
            color = SelnovanCyan, fontSize = 44.sp, fontWeight = FontWeight.Black,
            letterSpacing = 8.sp, modifier = Modifier.padding(vertical = 8.dp),
        )
        Text(
            text = error.value ?: "Waiting for you to enter it... this page continues by itself.",
            color = if (error.value != null) Danger else TextDim, fontSize = 13.sp,
        )
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Clearing the pin first hides the old code before the new one arrives.
            FocusButton("Get a new code", onClick = {
                pin.value = null
                attempt.intValue = attempt.intValue + 1
            })
            FocusButton("Back", onClick = onBack)
        }
    } else {
        Text(
            text = "Pick your server", color = TextDim, fontSize = 13.sp,
            modifier = Modifier.padding(vertical = 6.dp),
        )
        // Each row saves its server straight away; no connection test runs here.
        found.forEach { server ->
            SettingRow(
                title = server.name,
                subtitle = hostOf(server.uri) + "   -   press OK to add",
                onClick = {
                    addPlexServer(server, controller, onAdded, token)
                },
            )
        }
        FocusButton("Back", onClick = onBack)
    }
}

// The server's local address is the source's host; the account token is its password, which
// Plex.browse sends with every request.
private fun addPlexServer(server: PlexServer, controller: AppController, onAdded: (LocalSource) -> Unit, token: MutableState<String>) {
    // The id hashes the kind and the server URI, so adding the same server again gives the same
    // id. Only the name, kind, host and password are passed here.
    val source = LocalSource("net-" + Integer.toHexString((LocalKind.PLEX + server.uri).hashCode()), server.name,
        kind = LocalKind.PLEX, host = server.uri, password = token.value)
    controller.addLocalSource(source)
    // onAdded runs only after the controller has been given the source.
    onAdded(source)
}

// The FolderBrowser composable keeps a stack of folders, loads the listing of
// the current folder and shows either a message or the entries in a grid or a list.
@Composable
private fun FolderBrowser(controller: AppController, source: LocalSource) {
    // Without a profile nothing is drawn, since the progress lookups need one.
    val profile = controller.profile ?: return
    // The whole browse state is keyed to the OPENED SOURCE, so switching
    // sources always starts at that source's root -- never a stale folder
    // carried over from whatever was viewed before.
    val srcId = source.id
    // Path as (id, label) pairs; the labels form the breadcrumb.
    val path = remember(srcId) {
        // The root is the entry with id "0", labelled with the source's name. The stack never
        // becomes empty, because Back drops entries only while more than one remains.
        mutableStateOf(listOf("0" to source.name))
    }
    // Re-listing after a failed attempt: a counter is part of the load key.
    val reload = remember { mutableIntStateOf(0) }
    // Android's Back removes a folder instead of leaving the screen -- while we
    // ARE in a folder. At the root the system Back must keep its normal meaning.
    BackHandler(enabled = path.value.size > 1) { path.value = path.value.dropLast(1) }
    // Top of the stack: its id is what gets listed, and its label ends the breadcrumb.
    val current = path.value.last()
    // Changing the source, the folder id or the reload counter restarts the load and cancels the
    // one in flight.
    val loaded by produceState<Load<LocalListing>>(Load.Loading, srcId, current.first, reload.intValue) {
        // Set first, so a restarted load shows "Opening..." instead of the previous folder's
        // entries.
        value = Load.Loading
        value = try {
            val listing = withContext(Dispatchers.IO) {
                // Listing is done off the main thread.
                loadFolder(source, current)
            }
            Load.Ok(listing)
        } catch (e: CancellationException) {
            // A load left behind by a newer one (or by the screen) must not overwrite its state.
            throw e
        } catch (e: Exception) {
            Load.Err(e.message ?: "Could not open this folder.")
        }
    }
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // A path of ("0", "NAS") then ("m", "Movies") reads "NAS  >  Movies", cut to one line.
        Text(path.value.joinToString("  >  ") { it.second }, color = textDim, fontSize = 12.sp, maxLines = 1)
        when (val l = loaded) {
            Load.Loading -> Note("Opening...")
            is Load.Err -> Column(modifier = Modifier.padding(top = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                Text(l.message, color = danger, fontSize = 14.sp)
                Spacer(Modifier.height(12.dp))
                // Bumping the counter changes a produceState key and retries the same folder.
                FocusButton("Try again", onClick = { reload.intValue += 1 })
            }
            is Load.Ok -> {
                val entries = l.value.entries
                // Only playable files form the queue handed to playback, so folders and pictures
                // are skipped when moving through it.
                val videos = entries.filter { !it.isFolder && (it.media == "video" || it.media == "audio") }
                // The empty note is drawn above an empty list, not instead of it.
                if (entries.isEmpty()) Note("This folder is empty.")
                // When at least half of the entries carry art (Plex/Jellyfin
                // folders), render an adaptive poster grid instead of one wide
                // list row per item.
                val posterGrid = (source.kind == "jellyfin" || source.kind == "plex") && entries.size >= 3 &&
                    entries.count { it.thumbUrl != null } * 2 >= entries.size
                // With 4 entries of which 2 have art, 2*2 >= 4, so posters are used. With 3
                // entries and one thumbnail, 2 < 3 gives the list. Other source kinds always get
                // the list.
                if (posterGrid) {
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(130.dp),
                        modifier = Modifier.fillMaxSize().padding(top = 6.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Entry ids serve as lazy-list keys, so ids within one listing must be
                        // unique; lazy lists reject duplicate keys.
                        items(entries.size, key = { entries[it].id }) { index ->
                            FolderEntry(index, entries, profile, source, path, controller, videos, posterGrid)
                        }
                    }
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        items(entries.size, key = { entries[it].id }) { index ->
                            FolderEntry(index, entries, profile, source, path, controller, videos, posterGrid)
                        }
                    }
                }
            }
        }
    }
}

/** One entry of a folder: a poster tile in the grid, otherwise a list row. */
@Composable
private fun FolderEntry(
    index: Int,
    entries: List<LocalEntry>,
    profile: Profile,
    source: LocalSource,
    stack: MutableState<List<Pair<String, String>>>,
    ctrl: AppController,
    playable: List<LocalEntry>,
    posterGrid: Boolean,
) {
    val entry = entries[index]
    // The key has the same form as the WatchTarget id built in folderBrowserTarget, so a played
    // file's progress is found under it. Folders have none.
    val prog = if (entry.isFolder) null else profile.progressFor("local:${source.id}:${entry.id}")
    if (posterGrid) {
        // Untouched files get no bar. A finished file gets a full bar; any other file gets its
        // stored fraction.
        val progressFraction = prog?.takeIf { it.positionMs > 0 || it.finished }?.let {
            if (it.finished) 1f else it.fraction
        }
        // Files show their duration and folders their item count: a count of 1 gives "1 item", 5
        // gives "5 items".
        val meta = when {
            !entry.isFolder -> entry.durationSecs?.let { formatTime(it * 1000L) }
            else -> entry.childCount?.let { "$it item${if (it == 1) "" else "s"}" }
        }
        EntryPoster(entry, progressFraction, meta) { openFolderBrowser(ctrl, playable, entries, stack, source, entry) }
    } else {
        // Videos get no marker. Any media other than video or audio, including unknown kinds, is
        // marked as a picture.
        val glyph = if (entry.isFolder) "[folder]  " else when (entry.media) {
            "video" -> ""
            "audio" -> "[music]  "
            else -> "[picture]  "
        }
        val size = entry.sizeBytes?.let {
            // Above 1,000,000,000 bytes, 1,500,000,000 gives "1.5 GB". Anything else is whole
            // megabytes by integer division, so 734,003,200 gives "734 MB" and exactly
            // 1,000,000,000 gives "1000 MB".
            if (it > 1_000_000_000L) "%.1f GB".format(it / 1_000_000_000.0)
            else "%d MB".format(it / 1_000_000L)
        }
        val count = entry.childCount?.let { "$it item${if (it == 1) "" else "s"}" }
        val resume = prog?.takeIf { it.resumable }?.let { "stopped at ${formatTime(it.positionMs)}" }
        val watched = if (prog?.finished == true) "watched" else null
        // Missing parts are dropped. With none left the subtitle is null, and the row shows only
        // its title.
        val meta = listOfNotNull(
            entry.durationSecs?.let { formatTime(it * 1000L) },
            size,
            count,
            resume,
            watched,
        ).joinToString("   -   ").ifEmpty { null }
        SettingRow("$glyph${entry.title}", subtitle = meta,
            onClick = { openFolderBrowser(ctrl, playable, entries, stack, source, entry) })
    }
}

/**
 * Builds the playback target for one entry of a local source. Plex sources get no
 * thumbnail; a missing URL becomes empty and a missing duration becomes zero.
 */
private fun folderBrowserTarget(source: LocalSource, entry: LocalEntry): WatchTarget =
    WatchTarget(
        "local:${source.id}:${entry.id}",
        entry.title,
        source.name,
        if (source.kind == "plex") null else entry.thumbUrl,
        "local",
        url = entry.url ?: "",
        durationHintMs = (entry.durationSecs ?: 0) * 1000L,
    )

/**
 * Opens a folder browser entry: folders are pushed onto the breadcrumb [trail],
 * video and audio start playback over [playable], images open a picture viewer over
 * the images in [entries], and anything else only shows a toast.
 */
private fun openFolderBrowser(
    controller: AppController,
    playable: List<LocalEntry>,
    entries: List<LocalEntry>,
    trail: MutableState<List<Pair<String, String>>>,
    source: LocalSource,
    entry: LocalEntry,
) {
    if (entry.isFolder) {
        // Pushing a pair changes the top of the stack, which changes FolderBrowser's load key and
        // lists the new folder.
        trail.value = trail.value + (entry.id to entry.title)
        return
    }
    when (entry.media) {
        "video", "audio" -> {
            // The folder's whole playable list becomes the queue, and index is the chosen file's
            // place in it, found by id. The entry is always present, because it passes the same
            // non-folder video/audio test that built playable.
            val targets = playable.map { folderBrowserTarget(source, it) }
            val index = playable.indexOfFirst { it.id == entry.id }
            controller.watch(targets, index)
        }
        "image" -> {
            // Images without a URL are left out. If the chosen image has none, index is -1 and is
            // raised to 0, opening the first picture.
            val images = entries.filter { it.media == "image" && it.url != null }
            val pictures = images.map { PictureItem(it.title, it.url!!) }
            val index = images.indexOfFirst { it.id == entry.id }
            controller.openPictures(pictures, index.coerceAtLeast(0))
        }
        else -> controller.toast("This kind of file cannot be played")
    }
}

// Focusable poster tile: the thumbnail or the title's initials, an optional
// progress bar, and the title and note below.

@Composable
private fun EntryPoster(entry: LocalEntry, progress: Float?, note: String?, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    // onFocusChanged sits before focusable in the chain, so it observes this tile's own focus
    // state and drives the highlight and border.
    Column(
        modifier = Modifier
            .dpadClick(onClick = onClick)
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .clip(shape)
            .background(if (focused) PanelHi else Panel)
            .border(if (focused) 2.dp else 1.dp,
                if (focused) SelnovanCyan else Color.White.copy(0.08f), shape)
            .padding(5.dp),
    ) {
        // The box keeps a 2:3 portrait poster shape whatever the column width.
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(0.6666667f)
                .clip(RoundedCornerShape(5.dp)).background(SidePanel),
            contentAlignment = Alignment.Center,
        ) {
            // Without art, the first two characters of the title fill the box in upper case:
            // "Movies" shows "MO".
            if (entry.thumbUrl != null) RetryImage(entry.thumbUrl, Modifier.fillMaxSize())
            else Text(entry.title.take(2).uppercase(), color = TextDim,
                fontSize = 20.sp, fontWeight = FontWeight.Black)
            if (progress != null) {
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(4.dp)
                    .background(Color.Black.copy(0.6f))) {
                    // The fraction is clamped to 0..1, and a full bar turns green so finished
                    // items stand out.
                    Box(Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).fillMaxHeight()
                        .background(if (progress >= 1f) Color(0xFF00C853) else SelnovanCyan))
                }
            }
        }
        Text(entry.title, color = Color.White, fontSize = 11.sp,
            fontWeight = FontWeight.Bold, maxLines = 2,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
        // A single space keeps the note line's height, so tiles with and without a note line up in
        // the grid.
        Text(note ?: " ", color = TextDim, fontSize = 9.sp, maxLines = 1)
    }
}
