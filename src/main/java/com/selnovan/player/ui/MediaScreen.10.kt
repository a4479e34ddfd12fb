package com.selnovan.player.ui

import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnovan.engine.LocalSource
import com.selnovan.engine.PlexPin
import com.selnovan.engine.PlexServer
import com.selnovan.player.AppController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// The Plex pairing screen: asks Plex for a short code, polls until the code is approved,
// then lists the servers to add.
@Composable
private fun PlexPairing(
    controller: AppController,
    onAdded: (LocalSource) -> Unit,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    // Remembered so the code request, the polls and the server lookup all send the same client id.
    // It falls back to "tv" when ANDROID_ID is null.
    val clientId = remember {
        "selnovan-" + (Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "tv")
    }
    val pin = remember { mutableStateOf<PlexPin?>(null) }
    val servers = remember { mutableStateOf<List<PlexServer>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val token = remember { mutableStateOf("") }
    val attempt = remember { androidx.compose.runtime.mutableIntStateOf(0) }

    // Keyed on attempt, so raising it cancels any running poll and restarts from a fresh code.
    // Clearing servers returns the view to the code screen.
    LaunchedEffect(attempt.intValue) {
        error.value = null
        servers.value = null
        try {
            val newPin = withContext(Dispatchers.IO) { requestPlexPin(clientId) }
            pin.value = newPin
            // Poll until approved or the code expires (about 5 minutes).
            var waited = 0
            var got: String? = null
            delay(3000)
            while (got == null) {
                // waited counts seconds, one 3-second step per poll. The first poll comes 3 s
                // after the code is shown, and the 100th failed poll (waited = 300) ends the wait.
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
            // Kept in state because adding a server needs it after this effect has finished.
            token.value = got
            val found = withContext(Dispatchers.IO) { fetchPlexServers(got, clientId) }
            // An empty list sets an error and leaves servers null, so the code screen stays up
            // with that message.
            if (found.isEmpty()) {
                error.value = "Signed in, but no Plex server was found on your home network. Check that the server is on and the same network as this TV."
            } else {
                servers.value = found
            }
        } catch (e: Exception) {
            error.value = e.message ?: "Could not reach Plex."
        }
    }

    Text("Plex", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black)
    val found = servers.value
    // A null list covers waiting, expiry and failure. Each shows the code screen, with any error
    // in place of the waiting text.
    if (found == null) {
        Text(
            text = "On a phone or computer, open  plex.tv/link  and type this code:",
            color = TextDim, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp),
        )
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
            // Clearing pin shows "..." until the restarted effect delivers the new code.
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
