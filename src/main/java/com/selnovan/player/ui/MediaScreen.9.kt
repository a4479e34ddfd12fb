package com.selnovan.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnovan.engine.FoundHost
import com.selnovan.engine.SmbFinder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun SmbFinderPanel(onPick: (String) -> Unit) {
    // Scans the local network and lists anything that answers file-sharing.
    // Picking a host passes its address to onPick.
    val scope = rememberCoroutineScope()
    val hosts = remember { mutableStateOf<List<FoundHost>?>(null) }
    // Starts true so the first frame shows the searching text, not an empty result, before the
    // effect runs.
    val scanning = remember { mutableStateOf(true) }

    // Launch the scan as a side-effect of entering the composition, keyed on Unit
    // so it runs once when the panel opens.
    LaunchedEffect(Unit) {
        scanning.value = true
        hosts.value = withContext(Dispatchers.IO) {
            // Any failed scan becomes an empty list, so it shows the "Nothing answered" hint
            // instead of escaping the effect.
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
    // Null means no scan has finished yet, while an empty list means one finished with no replies.
    // The buttons appear only after a scan ends, so a rescan can't start while one is running.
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
            // When the name is just the address, the subtitle avoids repeating it.
            SettingRow(
                title = h.name,
                subtitle = if (h.name == h.address) "File sharing is on"
                    else "${h.address}   -   press OK to use",
                onClick = { onPick(h.address) },
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // This runs in the panel's remembered scope, so leaving the panel cancels a rescan in
            // progress.
            FocusButton("Look again", onClick = {
                scope.launch {
                    scanning.value = true
                    hosts.value = withContext(Dispatchers.IO) {
                        runCatching { SmbFinder.find() }.getOrDefault(emptyList())
                    }
                    scanning.value = false
                }
            })
            FocusButton("Type the address myself", onClick = { onPick("") })
        }
    }
}
