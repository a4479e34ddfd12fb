package com.selnovan.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnovan.engine.LocalSource
import com.selnovan.player.AppController
import kotlinx.coroutines.launch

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
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var address by remember { mutableStateOf(initialAddress) }   // host such as 192.168.1.9; for WebDAV it is the folder URL.
    var share by remember { mutableStateOf("") }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var checking by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // Any kind other than "smb" or "jellyfin" falls through to the WebDAV branch everywhere below.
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
            // Address and share are trimmed on every edit, so stray spaces never reach the
            // connection. Name, user and password are kept exactly as typed.
            TextInput(addressHint, address, { address = it.trim() })
            if (isSmb) TextInput("Shared folder (optional)", share, { share = it.trim() })
            else TextInput("Name (optional)", name, { name = it })
        }
        Column(modifier = Modifier.width(430.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            TextInput(
                if (kind == "jellyfin") "Username" else "Username (empty = guest)", user,
                { user = it },
            )
            TextInput("Password", pass, { pass = it }, isPassword = true, imeAction = ImeAction.Done)
        }
    }
    // For SMB the left column holds the share field, so the name field moves to its own row here.
    if (isSmb) Row(modifier = Modifier.width(430.dp), horizontalArrangement = Arrangement.Start) {
        TextInput("Name (optional)", name, { name = it })
    }
    err?.let { Text(it, modifier = Modifier.padding(top = 8.dp), color = danger, fontSize = 13.sp) }
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        FocusButton(
            if (checking) "Checking..." else "Test and add",
            enabled = address.isNotBlank() && !checking,
        ) {
            // Setting checking first disables the button until the attempt ends, so repeated
            // presses cannot start parallel connects. The previous error is cleared for the new
            // try.
            checking = true; err = null
            scope.launch {
                // The Jellyfin source is built through the controller; the other kinds are
                // constructed directly. All are tested the same way through connect().
                val source = if (isSmb) com.selnovan.engine.SmbSource(address, share, user, pass, name)
                else if (kind == "jellyfin") {
                    ctrl.addJellyfinServer(
                        address, user, pass, name,
                    )
                } else com.selnovan.engine.WebDavSource(address, user, pass, name)
                val result = source.connect()
                // Reset before branching on the result, so the button is enabled again after both
                // success and failure.
                checking = false
                // The source is handed to onAdded only if connect succeeded. An exception without
                // a message still shows a fallback text.
                result.fold(onSuccess = { onAdded(source) }, onFailure = { e -> err = e.message ?: "Connection failed." })
            }
        }
        FocusButton("Back") { onBack() }
    }
}
