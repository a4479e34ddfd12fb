/*
 * Shows a form for adding an online source, either as an account login (server, username,
 * password) or as a playlist link. On submit it builds a ProviderConfig, checks it with testLogin
 * in a coroutine, and then either passes it to the controller or shows a friendly error. Fields
 * can start from ctrl.setupPrefill. firstRun adds a profile name field, changes what Back does,
 * and hides Cancel. All form state is remembered Compose state, so it survives recomposition but
 * is rebuilt when the screen leaves composition.
 */
package com.selnovan.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnovan.engine.ProviderConfig
import com.selnovan.engine.ProviderType
import com.selnovan.player.AppController
import com.selnovan.player.testLogin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SetupScreen(ctrl: AppController, firstRun: Boolean) {
    var type by remember { mutableStateOf(ProviderType.XTREAM) }
    // The prefill is read once, so later changes to ctrl.setupPrefill do not reset fields the user
    // is editing.
    val prefill = remember { ctrl.setupPrefill }
    var name by remember { mutableStateOf(prefill?.name ?: "") }
    var host by remember { mutableStateOf(prefill?.host ?: "") }
    var user by remember { mutableStateOf(prefill?.username ?: "") }
    var pass by remember { mutableStateOf(prefill?.password ?: "") }
    var url by remember { mutableStateOf("") }
    // The profile name defaults to "Me" only for a prefilled first run. Otherwise it is empty, and
    // when not firstRun it stays empty because its field is never shown.
    var profileName by remember { mutableStateOf(if (prefill != null && firstRun) "Me" else "") }
    val firstFocus = remember { FocusRequester() }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // On a first run, Back opens the local welcome only while there are no local sources.
    // Otherwise that handler is disabled, and Back falls through to any outer handler.
    if (!firstRun) BackHandler { ctrl.closeSetup() } else {
        BackHandler(enabled = ctrl.config.localSources.isEmpty()) { ctrl.openLocalWelcome() }
    }

    // The submit button is focused only when a prefill exists, after a 300 ms delay. runCatching
    // absorbs the failure if the requester is not yet attached at that moment.
    LaunchedEffect(Unit) {
        if (prefill != null) {
            delay(300)
            runCatching { firstFocus.requestFocus() }
        }
    }

    // The name and profile name are optional. Only the fields of the chosen type gate submission,
    // so an Xtream login with a blank password stays disabled.
    val canSubmit = when (type) {
        ProviderType.XTREAM -> host.isNotBlank() && user.isNotBlank() && pass.isNotBlank()
        ProviderType.M3U -> url.isNotBlank()
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier
                .width(560.dp)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            SelnovanLogo(size = 44.dp)
            Spacer(Modifier.height(18.dp))
            Text("Add an online source", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Text("You can add more sources later in Settings.", color = textDim, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp, bottom = 16.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                FocusButton("Account login", selected = type == ProviderType.XTREAM) { type = ProviderType.XTREAM }
                FocusButton("Playlist link", selected = type == ProviderType.M3U) { type = ProviderType.M3U }
            }
            Spacer(Modifier.height(14.dp))

            TextInput("Name (anything you like)", name, { name = it })
            Spacer(Modifier.height(10.dp))
            // Values typed for the hidden type stay in state and are still copied into the
            // provider on submit.
            if (type == ProviderType.XTREAM) {
                TextInput("Server address (e.g. http://example.com)", host, { host = it }, keyboardType = KeyboardType.Uri)
                Spacer(Modifier.height(10.dp))
                TextInput("Username", user, { user = it })
                Spacer(Modifier.height(10.dp))
                TextInput("Password", pass, { pass = it }, password = true, imeAction = ImeAction.Done)
            } else {
                TextInput("Playlist address (.m3u link)", url, { url = it }, keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done)
            }
            if (firstRun) {
                Spacer(Modifier.height(10.dp))
                TextInput("Your profile name (e.g. Dad)", profileName, { profileName = it }, imeAction = ImeAction.Done)
            }

            if (error != null) {
                Spacer(Modifier.height(12.dp))
                Text(error ?: "", color = danger, fontSize = 13.sp)
            }
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // firstFocus is attached here, which is why a prefilled form opens with focus on
                // Test & save.
                FocusButton(
                    if (loading) "Checking..." else "Test & save",
                    enabled = canSubmit && !loading,
                    modifier = Modifier.focusRequester(firstFocus),
                ) {
                    loading = true; error = null
                    // Reuse the prefilled provider's id when its login details are unchanged
                    val id = if (prefill != null
                        && host.trim() == prefill.host
                        && user.trim() == prefill.username
                        && pass == prefill.password
                    ) prefill.id else AppController.newId("provider")
                    val provider = ProviderConfig(
                        id = id,
                        name = name.ifBlank { if (type == ProviderType.XTREAM) host.trim() else "My playlist" },
                        type = type,
                        host = host.trim(),
                        username = user.trim(),
                        password = pass,
                        m3uUrl = url.trim(),
                    )
                    // loading is cleared before the result is handled, so the button comes back on
                    // both success and failure. On success, profileName is passed on even when it
                    // is blank.
                    scope.launch {
                        val result = ctrl.testLogin(provider)
                        loading = false
                        result.fold(
                            { ctrl.addProviderAndContinue(provider, profileName) },
                            { error = AppController.friendly(it) },
                        )
                    }
                }
                if (!firstRun) FocusButton("Cancel") { ctrl.closeSetup() }
            }
        }
    }
}
