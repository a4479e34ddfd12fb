package com.selnovan.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnovan.engine.LocalSource
import com.selnovan.player.AppController

/**
 * Shows the list of network source types and the form for the chosen one.
 * [onFormOpen] is told whether a source form or finder is currently open.
 */
@Composable
fun AddDevicePanel(ctrl: AppController, onAdded: (LocalSource) -> Unit, onFormOpen: (Boolean) -> Unit = {}) {
    var mode by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    // Enabled only while a mode is open, so Back on the plain list falls through to the outer
    // handler instead of being swallowed here.
    BackHandler(enabled = mode != null) {
        mode = null
    }
    LaunchedEffect(mode) {
        // Runs on every mode change, including the return to null, so the caller is told false as
        // soon as the list is shown again.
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
                SettingRow("Find Windows PCs and NAS on my network", null, "Looks for computers that share files and lists them", false, false, null, null) {
                    mode = "smbfind"
                }
                SettingRow("Windows PC or NAS shared folder", null, "SMB: type its address, username and password yourself", false, false, null, null) {
                    // Clears any address left from an earlier finder pick, so the manual SMB form
                    // starts empty.
                    query = ""
                    mode = "smb"
                }
                SettingRow("NAS with WebDAV", null, "Synology, QNAP, Asustor, Nextcloud... if WebDAV is switched on", false, false, null, null) {
                    mode = "webdav"
                }
                SettingRow("Jellyfin or Emby server", null, "Your own movie and music library with posters. Needs a server you set up at home.", false, false, null, null) {
                    mode = "jellyfin"
                }
                SettingRow("Plex", null, "Sign in with a short code at plex.tv/link (no password on the TV). Needs your own Plex server at home.", false, false, null, null) {
                    mode = "plex"
                }
                SettingRow("Media server (UPnP / DLNA)", null, "Plex, Jellyfin, Windows media sharing, phone apps: found automatically", false, false, null, null) {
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
                // UpnpFinder gets no close callback here; leaving it relies on the Back handler
                // above.
                UpnpFinder(ctrl, onAdded)
            }
            "plex" -> {
                // The last lambda sends the panel back to the type list.
                PlexPairing(ctrl, onAdded) { mode = null }
            }
            "smbfind" -> {
                SmbFinderPanel { picked ->
                    query = picked
                    mode = "smb"
                }
            }
            else -> {
                // Mode is non-null here because null matched the first branch; the values left are
                // "smb", "webdav" and "jellyfin".
                ShareForm(ctrl, mode!!, onAdded, { mode = null }, query)
            }
        }
    }
}
