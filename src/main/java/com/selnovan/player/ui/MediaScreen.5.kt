package com.selnovan.player.ui

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnovan.engine.LocalSource
import com.selnovan.player.AppController
import kotlinx.coroutines.launch

/**
 * Finds a device on the network to add as a source.
 *
 * One button: look for devices, show what was found, press one to add it. Below it,
 * the manual path: type the address. Both end at [onAdded].
 */
@Composable
private fun UpnpFinder(controller: AppController, onAdded: (LocalSource) -> Unit) {
    val scope = rememberCoroutineScope()

    // Scanning.
    var looking by remember { mutableStateOf(false) }
    var found by remember { mutableStateOf(emptyList<LocalSource>()) }
    var status by remember { mutableStateOf<String?>(null) }

    // Manual.
    var address by remember { mutableStateOf("") }
    var adding by remember { mutableStateOf(false) }

    // A device already in the app (by the URL it was bound to) is not offered back.
    val known = controller.config.localSources
    val knownUrls = known.map { it.controlUrl }.toSet()

    FocusButton(
        label = if (looking) "Looking..." else "Look for devices on my network",
        enabled = !looking,
        onClick = {
            looking = true
            status = null
            scope.launch {
                val result = UpnpDiscovery.discover()
                found = result
                looking = false
                // A scan that returns devices leaves status null, so only an empty scan shows a
                // hint.
                if (result.isEmpty()) {
                    status = "Nothing found. Type its address below, or check the TV " +
                        "and this device are on the same network."
                }
            }
        },
    )

    // Scan results stay whole in found. Entries whose controlUrl matches a source already in
    // config are only hidden here.
    for (source in found.filterNot { it.controlUrl in knownUrls }) {
        SettingRow(
            title = source.name,
            detail = "${hostOf(source.descriptionUrl)}   -   press OK to add",
            onClick = {
                controller.addLocalSource(source)
                onAdded(source)
            },
        )
    }

    // Both the scan and the manual path write this one status line, and each clears it before
    // starting.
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

        FocusButton(
            label = if (adding) "Checking..." else "Add",
            enabled = address.isNotBlank() && !adding,
            onClick = {
                adding = true
                status = null
                scope.launch {
                    try {
                        // The source is saved and reported through onAdded only after this call
                        // returns. When it throws, nothing is added.
                        val source = Selnovan.addLocalSource(address.trim())
                        controller.addLocalSource(source)
                        onAdded(source)
                    } catch (error: Exception) {
                        // A SourceException's own message is shown as is. If that message is null,
                        // status stays null and no line is shown.
                        status = if (error is SourceException) {
                            error.message
                        } else {
                            val host = address.substringBefore(":").ifBlank { "That device" }
                            "$host isn't reachable on this network."
                        }
                    } finally {
                        // Runs on success and failure alike, so Add is enabled again either way.
                        adding = false
                    }
                }
            },
        )
    }
}
